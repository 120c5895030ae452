/*
 * Builds and refreshes the legend table shown beside the video IP SLA charts. createTablePanel
 * wraps a VideoIpslaLegendTableModel in a JIDE scroll pane and configures two tables. The frozen
 * row header holds a checkbox column and a legend column. The main table holds a tag column and
 * right-aligned numeric columns. updateLegends takes the video part of a chart DTO and merges its
 * latency, jitter and packet-loss datasets into one legend per dataset name. It sorts them and
 * hands them to the shared table model.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableScrollPane;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDatasetDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoChartDto;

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

@SuppressWarnings("serial")
public class VideoIpslaLegendsPanel extends IpslaLegendsPanel<VideoIpslaLegend> {

    /**
     * Everything is passed to the superclass, which keeps the fields used below (legends,
     * deviceName, historical flag).
     */
    public VideoIpslaLegendsPanel(ClientServices services, DeviceSerial deviceSerial, String deviceName, boolean historical, List<VideoIpslaLegend> legends) {
        super(services, deviceSerial, deviceName, historical, legends);
    }

    @Override
    protected JComponent createTablePanel() {
        // tableModel and legendsTable are inherited fields; updateLegends later reuses this same
        // model, so it must be created here first.
        tableModel = new VideoIpslaLegendTableModel(legends);

        // The scroll pane splits the model's columns into a row-header table and a main table,
        // which are configured separately below.
        TableScrollPane scrollPane = new TableScrollPane(tableModel, true);
        JTable headerTable = scrollPane.getRowHeaderTable();
        headerTable.setShowGrid(false);
        headerTable.setRowHeight(18);
        // The Boolean renderer and editor make header column 0 show and toggle as a checkbox
        // instead of the text "true" or "false".
        TableColumn selectedColumn = headerTable.getColumnModel().getColumn(0);
        selectedColumn.setPreferredWidth(30);
        selectedColumn.setWidth(30);
        selectedColumn.setCellRenderer(headerTable.getDefaultRenderer(Boolean.class));
        selectedColumn.setCellEditor(headerTable.getDefaultEditor(Boolean.class));
        TableColumn idColumn = headerTable.getColumnModel().getColumn(1);
        idColumn.setPreferredWidth(50);
        idColumn.setWidth(50);
        // Header column 1 delegates every cell to the shared LEGEND_RENDERER rather than the
        // default text rendering.
        idColumn.setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                return LEGEND_RENDERER.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });

        // The cast relies on the main table being a SortableTable; any other table type would
        // throw ClassCastException here.
        legendsTable = (SortableTable) scrollPane.getMainTable();
        legendsTable.setNestedTableHeader(true);
        legendsTable.getTableHeader().setReorderingAllowed(false); // Freeze the header.
        legendsTable.setShowGrid(false);
        // Turning auto-resize off keeps the fixed 100 pixel widths set below, so extra columns
        // scroll horizontally instead of being squeezed.
        legendsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        legendsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        TableColumn tagColumn = legendsTable.getColumnModel().getColumn(0);
        tagColumn.setPreferredWidth(100);
        tagColumn.setWidth(100);
        // The loop starts at 1 so the tag column keeps its default left-aligned renderer.
        for (int i = 1; i < legendsTable.getColumnCount(); i++) {
            TableColumn column = legendsTable.getColumnModel().getColumn(i);
            column.setPreferredWidth(100);
            column.setWidth(100);
            column.setCellRenderer(new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int column) {
                    JLabel label =
                            (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                    // Only Number values are reformatted; a metric never set for a legend falls
                    // through to the default text of the super renderer.
                    if (value instanceof Number) {
                        // Column here is the main table's view column: column 3 is formatted with
                        // df2, every other numeric column with df1; both formatters come from the
                        // superclass.
                        if (column == 3) {
                            label.setText("" + df2.format((Number) value));
                        } else {
                            label.setText("" + df1.format((Number) value));
                        }
                    }
                    return label;
                }
            });
        }
        // Popup triggers arrive on press on some platforms and on release on others, so both
        // events are forwarded to showPopup.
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

        // Matching the viewport background to the table keeps the empty area below the last row
        // the same colour as the rows.
        scrollPane.getViewport().setBackground(legendsTable.getBackground());
        return scrollPane;
    }

    @Override
    public void updateLegends(IpslaChartsDto chartDto) {
        IpslaVideoChartDto video = chartDto.getVideoDto();
        // Charts without video data leave the current legends untouched rather than clearing them.
        if (video != null) {
            tableModel.updateLegends(createLegends(video));
        }
    }

    @Override
    public void close() {

    }

    @Override
    protected JLabel createLabel() {
        // The title reads "<device name> - <video display name>" and is also kept in the inherited
        // titleLabel field.
        titleLabel = new JLabel(deviceName + " - " + IpSla.Type.VIDEO.getDisplayName());
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        return titleLabel;
    }

    /**
     * Merges three dataset lists keyed by dataset name. The first dataset seen for a name fixes
     * the legend's tag and colour, and later lists only fill in their own metric. Example: if
     * latency has "1" with last y 20, and jitter has an empty "1" and a "2" with last y 3, the
     * result is legend 1 with latency 20 and no jitter, and legend 2 with jitter 3 and the jitter
     * dataset's colour.
     */
    private List<VideoIpslaLegend> createLegends(IpslaVideoChartDto video) {
        Map<String, VideoIpslaLegend> newLegends = new HashMap<>();

        List<IpslaDatasetDto> latency = video.getLatency();
        List<IpslaDatasetDto> jitter = video.getJitter();
        List<IpslaDatasetDto> loss = video.getPacketLoss();
        for (int i = 0; i < latency.size(); i++) {
            IpslaDatasetDto dto = latency.get(i);
            String id = dto.getName();
            VideoIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new VideoIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            // A dataset with no points still creates its legend but leaves that metric unset;
            // getLastValue is only reached when there is a point.
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setLatency(point.getY());
            }
        }
        for (int i = 0; i < jitter.size(); i++) {
            IpslaDatasetDto dto = jitter.get(i);
            String id = dto.getName();
            VideoIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new VideoIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setJitter(point.getY());
            }
        }
        for (int i = 0; i < loss.size(); i++) {
            IpslaDatasetDto dto = loss.get(i);
            String id = dto.getName();
            VideoIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new VideoIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setLoss(point.getY());
            }
        }

        // The HashMap has no useful order, so the values are copied and sorted before returning.
        List<VideoIpslaLegend> list = new ArrayList<>();
        list.addAll(newLegends.values());
        Collections.sort(list, new Comparator<IpslaLegend>() {
            @Override
            public int compare(IpslaLegend legend1, IpslaLegend legend2) {
                // Names that both parse as integers sort numerically, so "2" comes before "10". If
                // either name fails to parse, the pair falls back to string order, so "10" sorts
                // before "9a".
                String id1 = legend1.getName();
                String id2 = legend2.getName();
                try {
                    int int1 = Integer.parseInt(id1);
                    int int2 = Integer.parseInt(id2);
                    return (int1 - int2);
                } catch (NumberFormatException nfe) {
                    return id1.compareTo(id2);
                }
            }
        });
        return list;
    }
}

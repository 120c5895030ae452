/*
 * Shows the legend rows for one direction of an interface's NetFlow chart in a JIDE SortableTable,
 * with an NFLegendTableModel wrapped in a SortableTableModel. The constructor builds that model
 * chain, sets renderers, the checkbox editor and filter column widths, and sorts by bit rate
 * descending. It then registers itself and an NFInterfaceLegendSubscriber with the controller.
 * update exports the table to a file when an export event matches this table's direction, and
 * repaints on a chart refresh. setChartType followed by fireChartTypeChange reapplies the column
 * setup, and dispose detaches the model and both subscribers.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.jidesoft.comparator.ObjectComparatorManager;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceParams;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.event.NFExportLegendEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEventable;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class NFInterfaceLegendTable implements ViewSubscriber {

    private final SortableTable table;
    private final NFInterfaceController controller;
    /**
     * Derived from interfaceDirection: INPUT gives INPUT and OUTPUT gives OUTPUT, and this value
     * also identifies the table's state in the controller and which export events it answers.
     */
    private final NFFlowInterface filterDirection;
    private final NFLegendTableModel model;
    private final String interfaceName;
    private final InterfaceDirection interfaceDirection;
    private final ClientServices clientServices;
    private final ClientPreferences preferences;
    private NetFlowChartType chartType;
    private final NFInterfaceLegendSubscriber subscriber;
    private SortableTableModel sortModel;
    private final String deviceName;

    public NFInterfaceLegendTable(NFInterfaceController controller, String deviceName, String interfaceName, InterfaceDirection interfaceDirection, NetFlowChartType chartType, ClientServices clientServices) {
        this.controller = controller;
        this.interfaceName = interfaceName;
        // Any direction other than INPUT or OUTPUT throws IllegalArgumentException here, so the
        // table cannot be built for it.
        this.filterDirection = NFInterfacePanel.getFilterDirection(interfaceDirection);
        this.interfaceDirection = interfaceDirection;
        this.chartType = chartType;
        this.clientServices = clientServices;
        this.preferences = clientServices.getClientPreferences();
        this.deviceName = deviceName;

        table = new SortableTable();
        model = new NFLegendTableModel(this, this.controller, interfaceName, filterDirection, chartType);
        sortModel = new SortableTableModel(model);
        // The checkbox filter column is kept out of sorting; its position comes from the enum
        // index, not from model.getColumnIndex.
        sortModel.setColumnSortable(NFInterfaceColumns.FILTER.getIndex(), false);
        // The comparator manager is static, so this registration applies to every table that sorts
        // NFIpAddressBean cells, and each new legend table registers it again.
        ObjectComparatorManager.registerComparator(NFIpAddressBean.class, new NFIpAddressBeanComparator());

        // The sortable model must be installed before the init calls, because getColumn reads
        // columns from the table's column model.
        table.setModel(sortModel);
        initRenderers();
        initTableViewProperties();
        initFilterColumnWidth();
        initEditors();
        sortBitRateColumnDescending();
        this.controller.addSubscriber(this);
        this.subscriber = new NFInterfaceLegendSubscriber(this);
        this.controller.addSubscriber(subscriber);
    }

    public void dispose() {
        sortModel = null;
        // After this, table.getModel() is a DefaultTableModel, so getSortedModel's cast would
        // throw; it must not be called after dispose.
        table.setModel(new DefaultTableModel()); // Clean sortable model
        controller.removeSubscriber(this);
        controller.removeSubscriber(subscriber);
    }

    private void initTableViewProperties() {
        table.setRowHeight(18);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
    }

    private void initFilterColumnWidth() {
        int filterIndex = model.getColumnIndex(NFInterfaceColumns.FILTER);
        TableColumn checkColumn = getColumn(filterIndex);
        // A freshly created JCheckBox has not been laid out, so getSize() is 0x0 and the widths
        // come out as min 10, max 20 and preferred 20 pixels.
        checkColumn.setMinWidth(new JCheckBox().getSize().width + 10);
        checkColumn.setMaxWidth(new JCheckBox().getSize().width + 20);
        checkColumn.setPreferredWidth(new JCheckBox().getSize().width + 20);
    }

    /**
     * Reads the current chartType, so setChartType must be called first; column indices are looked
     * up again in case the model's columns changed.
     */
    public void fireChartTypeChange() {
        initRenderers();
        initEditors();
        initFilterColumnWidth();
        sortBitRateColumnDescending();
    }

    private void initRenderers() {
        int filterIndex = model.getColumnIndex(NFInterfaceColumns.FILTER);
        TableColumn filterColumn = getColumn(filterIndex);
        int keyIndex = model.getColumnIndex(NFInterfaceColumns.AGGREGATE_KEY);
        TableColumn keyColumn = getColumn(keyIndex);
        int bitRateIndex = model.getColumnIndex(NFInterfaceColumns.BIT_RATE);
        TableColumn bitRateColumn = getColumn(bitRateIndex);

        TableCellRenderer checkboxRenderer = new NFInterfaceCheckboxRenderer();
        filterColumn.setCellRenderer(checkboxRenderer);
        TableCellRenderer labelRenderer = new NFInterfaceLabelRenderer(this, clientServices);
        keyColumn.setCellRenderer(labelRenderer);
        NFInterfaceValueRenderer valueRenderer = new NFInterfaceValueRenderer(preferences);
        bitRateColumn.setCellRenderer(valueRenderer);

        // For DSCP and Port charts the NAME column is also drawn by the value renderer; other
        // chart types leave its renderer unchanged.
        switch (chartType) {
            case DSCP:
            case Port: {
                TableColumn nameColumn = getColumn(model.getColumnIndex(NFInterfaceColumns.NAME));
                nameColumn.setCellRenderer(valueRenderer);
                break;
            }
            default:
                break;
        }
    }

    private void initEditors() {
        TableCellEditor checkboxEditor = new NFInterfaceCheckboxEditor();
        getColumn(NFInterfaceColumns.FILTER.getIndex()).setCellEditor(checkboxEditor);
    }

    private void sortBitRateColumnDescending() {
        int bitRateColumnIndex = model.getColumnIndex(NFInterfaceColumns.BIT_RATE);
        // true resets any previous sort keys and false gives descending order, so the largest bit
        // rate comes first.
        table.sortColumn(bitRateColumnIndex, true, false);
    }

    public int getColumnCount() {
        return table.getColumnCount();
    }

    public TableColumn getColumn(int index) {
        if (hasColumn(index)) {
            return table.getColumnModel().getColumn(index);
        } else {
            throw new IllegalArgumentException("A column doesn't exist at index: " + index);
        }
    }

    /**
     * Only compares with the column count, so with 5 columns an index of 5 returns false and 4
     * returns true.
     */
    public boolean hasColumn(int index) {
        if (index < table.getColumnCount()) {
            return true;
        }
        return false;
    }

    public void addColumn(TableColumn column) {
        table.addColumn(column);
    }

    /**
     * Removes the column from the view's column model only; the model data stays and the column
     * can be restored with addColumn.
     */
    public void removeColumn(int index) {
        TableColumn column = table.getColumnModel().getColumn(index);
        table.getColumnModel().removeColumn(column);
    }

    public NFFlowInterface getFilterDirection() {
        return filterDirection;
    }

    public SortableTable getTable() {
        return table;
    }

    public NFLegendTableModel getModel() {
        return model;
    }

    public SortableTableModel getSortedModel() {
        return (SortableTableModel) table.getModel();
    }

    public int getSelectedRow() {
        return table.getSelectedRow();
    }

    public void repaint() {
        table.repaint();
    }

    @Override
    public void update(ViewEvent event) {
        // Events that are not NetFlow view events are ignored.
        if (event instanceof NFViewEventable) {
            NFViewEventable netflowEvent = (NFViewEventable) event;
            switch (netflowEvent.getType()) {
                case INTERFACE_EXPORT_LEGEND_DATA: {
                    NFExportLegendEvent exportEvent = (NFExportLegendEvent) event;
                    // Both the input and the output legend tables receive the export event; only
                    // the one whose filter direction matches writes the file.
                    if (getFilterDirection().equals(exportEvent.getDirection())) {
                        LegendTableExporter exporter = new LegendTableExporter(table, deviceName, interfaceName, interfaceDirection, chartType);
                        exporter.export(exportEvent.getOutputFile());
                    }
                    break;
                }
                case INTERFACE_REFRESH_CHART:
                    // A refresh only repaints, so the renderers read the model's current values
                    // again.
                    table.repaint();
                    break;
                default:
                    break;
            }
        }
    }

    public InterfaceDirection getInterfaceDirection() {
        return interfaceDirection;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setChartType(NetFlowChartType chartType) {
        // Only stores the type; renderers and sorting change when fireChartTypeChange runs.
        this.chartType = chartType;
    }

    public NetFlowChartType getChartType() {
        return chartType;
    }

    public List<String> getTopNKeys() {
        // Builds state params from this table's interface name and filter direction, and returns
        // the top N keys currently selected in that state.
        NFInterfaceParams params = new NFInterfaceParams(interfaceName, filterDirection);
        NFInterfaceStateBean bean = controller.getInterfaceState(params);
        return bean.getSelectedTopNKeys();
    }
}

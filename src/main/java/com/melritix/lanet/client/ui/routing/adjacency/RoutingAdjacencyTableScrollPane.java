/*
 * Shows a RoutingAdjacencyTableModel in a JIDE scroll pane, with a sortable row-header table for
 * the leading columns and a main table for the rest, and keeps the selection in step with the
 * owning RoutingAdjacencyPanel. User selection flows out through
 * RoutingNeighborListSelectionListener, which turns selected rows into (device serial, neighbor
 * id) pairs and hands them to the panel, while setSelectedNeighbors applies pairs from outside
 * onto the main table. Both directions read and write currentSelectionSet, which is compared
 * against to skip unchanged selections. Data updates, protocol changes and refreshes detach the
 * selection listener while they run and attach it again afterwards, and writeOutTableData exports
 * the model as comma-separated text.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.MultiTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.grid.TableCustomizer;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.IdCellRenderer;
import com.melritix.lanet.client.ui.ipsla.TypeCellRenderer;
import com.melritix.lanet.client.ui.ipsla.teststatus.IpslaTestStatus;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class RoutingAdjacencyTableScrollPane<K extends RoutingNeighborDto> extends TableScrollPane {

    private final ClientServices services;
    private final ClientPreferences preferences;

    /**
     * Receives updateButtons and updateControllerSelection calls each time the user's selection
     * changes.
     */
    private RoutingAdjacencyPanel parent;

    private final TableCellRenderer STATUS_RENDERER = new StatusCellRenderer();

    private final TableCellRenderer ID_RENDERER = new IdCellRenderer();
    private final TableCellRenderer TYPE_RENDERER = new TypeCellRenderer();

    private final TableCellRenderer DEST_RENDERER = new DestCellRenderer();
    private final TableCellRenderer INTEGER_RENDERER = new IntegerStatCellRenderer(false);
    private final TableCellRenderer VALUE_SENSITIVE_INTEGER_RENDERER = new IntegerStatCellRenderer(true);
    private final TableCellRenderer ERROR_RENDERER = new ErrorRenderer();
    private final TableCellRenderer FLOAT_RENDERER = new FloatStatCellRenderer();

    /**
     * The data model typed for DTO access; row indexes read from the tables are view indexes and
     * are converted with getActualRowAt before they reach it.
     */
    private RoutingAdjacencyTableModel<K> model;
    private JPopupMenu popup;

    private final RoutingNeighborListSelectionListener routingNeighborListSelectionListener;
    private TableMouseListener mouseListener;

    /**
     * Last known selection as (serial, neighbor id) pairs; used to skip redundant updates and to
     * find newly added pairs for scrolling.
     */
    private Set<Pair<DeviceSerial, String>> currentSelectionSet = new HashSet<>();

    private static final String DialogKey = "ShowStartStopIpSlaPrompt";


    public RoutingAdjacencyTableScrollPane(ClientServices services, RoutingAdjacencyPanel parent, MultiTableModel displayModel, RoutingAdjacencyTableModel<K> actualModel) {
        // The true flag asks for sortable tables, which the casts to SortableTable throughout this
        // class depend on.
        super(displayModel, true);

        this.services = services;
        this.parent = parent;
        this.model = actualModel;

        // Each listener is created once and reused, so the remove and add pairs elsewhere act on
        // the same instance.
        routingNeighborListSelectionListener = new RoutingNeighborListSelectionListener();
        mouseListener = new TableMouseListener();

        this.preferences = services.getClientPreferences();

        // Runs after model is assigned because customizePane reads the routing protocol from it.
        customizePane();
    }

    @Override
    public TableCustomizer getTableCustomizer() {
        return new TableCustomizer() {
            @Override
            public void customize(JTable table) {
                // make row header table to have nested table header
                if (table instanceof JideTable) {
                    ((JideTable) table).setNestedTableHeader(true);
                }
            }
        };
    }

    public void updateRoutingProtocol(RoutingProtocol routingProtocol) {
        // Detached first, so restoring the sort and selection below does not report a selection
        // change to the panel.
        deactivateListSelectionListener();

        JTable headerTable = getRowHeaderTable();
        // Selection and sort preference are captured before customizePane and put back after it.
        int[] selectionIndexes = TableUtils.saveSelection(headerTable);

        String pref = TableUtils.getSortableTablePreference((SortableTable) headerTable);

        //set routing protocol on the model
        model.setRoutingProtocol(routingProtocol);

        customizePane();

        if (pref != null) {
            TableUtils.setSortableTablePreference((SortableTable) headerTable, pref);
        }

        if (selectionIndexes != null) {
            TableUtils.loadSelection(headerTable, selectionIndexes);
        }

        activateListSelectionListener();

    }

    /**
     * Gathers the columns at the given view indexes under one named group; each index must be
     * valid for the table's column model.
     */
    private TableColumnGroup createTableColumnGroupForColumns(JTable table, String name, int[] indexes) {
        TableColumnGroup columnGroup = new TableColumnGroup(name);
        for (int index : indexes) {
            columnGroup.add(table.getColumnModel().getColumn(index));
        }
        return columnGroup;
    }


    /**
     * Runs from the constructor and again on every protocol change. Each run leaves mouseListener
     * on both tables exactly once.
     */
    public void customizePane() {
        JTable headerTable = getRowHeaderTable();
        getViewport().setBackground(headerTable.getBackground());
        getRowHeader().setBackground(headerTable.getBackground());
         
        headerTable.getTableHeader().setReorderingAllowed(false);
        
        TableColumn column = headerTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(200);
        column.setWidth(50);

        JTable mainTable = getMainTable();
        mainTable.getTableHeader().setReorderingAllowed(false);

        // Only EIGRP and OSPF get a protocol-specific step; any other protocol, null included,
        // gets just the shared settings above.
        if ( RoutingProtocol.EIGRP == model.getRoutingProtocol()) {
            customizeEIGRPPane();
        } else if ( RoutingProtocol.OSPF == model.getRoutingProtocol()) {
            customizeOSPFPane();
        }

        headerTable = getRowHeaderTable();
        headerTable.removeMouseListener(mouseListener);
        headerTable.addMouseListener(mouseListener);
        
        mainTable = getMainTable();
        mainTable.removeMouseListener(mouseListener);
        mainTable.addMouseListener(mouseListener);

    }

    private void customizeEIGRPPane() {
    }
    
    private void customizeOSPFPane() {
    }
    

    @Override
    public RoutingAdjacencyTableModel<K> getModel() {
        return model;
    }
    
    public void updateNeighborDtos(DeviceSerial serial, List<K> dtos) {
    	
    	JTable headerTable = getRowHeaderTable();
    	// Selected rows are captured as positions and re-added by index after the update. When
    	// rows are added or removed, the same positions stay selected even if other neighbors now
    	// sit there.
    	int [] selectedRows = getSelectedRows();
    	
    	// Detached so that adding the old rows back does not push selection changes to the panel.
    	headerTable.getSelectionModel().removeListSelectionListener(routingNeighborListSelectionListener);

        // A null list skips the model update, but the selection is still reapplied.
        if(dtos != null) {
            model.updateNeighborDtos(serial, dtos);
        }
        
        if(selectedRows != null){
        	for(int row : selectedRows){
        	  headerTable.getSelectionModel().addSelectionInterval(row, row);
        	}
        }
        
        headerTable.getSelectionModel().addListSelectionListener(routingNeighborListSelectionListener);
    }

    public RoutingProtocol getRoutingProtocol() {
        return model.getRoutingProtocol();
    }
    
    /**
     * Returns the RoutingNeighborDto at the given row index.
     * 
     * @param index row index
     * @return RoutingNeighborDto
     */
    private RoutingNeighborDto getRoutingNeighborDtoAtRowIndex(int index) {
    	// Expects a model row index. The lookup matches on id and on the device's serial string.
    	return model.getNeighborWithIdAndDeviceName(model.getNeighborAtRow(index).getId(), model.getNeighborAtRow(index).getDeviceSerial().getSerialString());
    }
    
    /**
     * Return a List of RoutingNeighborDto associated with the DeviceSerial.
     * 
     * @param serial DeviceSerial used for the look up.
     * @return List of RoutingNeighborDto associated with the DeviceSerial.
     */
    private List<RoutingNeighborDto> getRoutingNeighborDtosWithSerial(DeviceSerial serial) {
    	// Each row's lookup scans every DTO in the model, so the whole walk grows with the square
    	// of the row count.
    	List<RoutingNeighborDto> dtos = new ArrayList<>();
    	for(int i = 0; i < getRowCount(); i++) {
    		RoutingNeighborDto neighborDto = getRoutingNeighborDtoAtRowIndex(i);
    		if(neighborDto.getDeviceSerial().equals(serial)) {
    			dtos.add(neighborDto);
    		}
    	}
    	return dtos;
    }

    /**
     * Returns a collection device serials for the selected routing neighbors
     */
    private List<DeviceSerial> getSelectedDeviceSerials() {
        List<DeviceSerial> list = new ArrayList<>();

        JTable headTable = getRowHeaderTable();
        // These are view rows of the header table; getActualRowAt maps each through the sort to a
        // model row.
        int[] selections = headTable.getSelectedRows();
        for (int selection : selections) {
            int index = ((SortableTable) headTable).getActualRowAt(selection);
            RoutingNeighborDto neighborDto = getRoutingNeighborDtoAtRowIndex(index);
            DeviceSerial deviceSerial = neighborDto.getDeviceSerial();
            // The contains check keeps each serial once and keeps the order in which serials were
            // first selected.
            if (!list.contains(deviceSerial)) {
                list.add(deviceSerial);
            }
        }

        return list;
    }

    /**
     * Returns a collection of all of the device serials in the table
     */
    private Collection<DeviceSerial> getAllDeviceSerials() {

        // A set drops duplicate serials; the order is not kept.
        Set<DeviceSerial> serials = new HashSet<>();

        JTable headTable = getRowHeaderTable();
        for (int i = 0; i < headTable.getRowCount(); i++) {
            int index = ((SortableTable) headTable).getActualRowAt(i);
            RoutingNeighborDto neighborDto = getRoutingNeighborDtoAtRowIndex(index);
            DeviceSerial serial = neighborDto.getDeviceSerial();
            serials.add(serial);
        }

        return serials;
    }

    private Set<Pair<DeviceSerial, String>> getSelectedNeighborIds() {
        // Reads the main table's selection, whereas getSelectedDeviceSerials reads the header
        // table.
        JTable table = getMainTable();

        int[] selections = table.getSelectedRows();
        Set<Pair<DeviceSerial, String>> set = new HashSet<>();
        for (int selection : selections) {
            int index = ((SortableTable) table).getActualRowAt(selection);
            RoutingNeighborDto neighborDto = getRoutingNeighborDtoAtRowIndex(index);
            DeviceSerial deviceSerial = neighborDto.getDeviceSerial();
            String id = neighborDto.getId();
            Pair<DeviceSerial, String> pair = new ImmutablePair<>(deviceSerial, id);
            set.add(pair);
        }

        return set;

    }

    /**
     * Pair with deactivateListSelectionListener. A Swing selection model keeps duplicate
     * listeners, so activating twice in a row would deliver each event twice.
     */
    public void activateListSelectionListener() {
        JTable headTable = getRowHeaderTable();
        headTable.getSelectionModel().addListSelectionListener(routingNeighborListSelectionListener);
    }

    public void deactivateListSelectionListener() {
        JTable headTable = getRowHeaderTable();
        headTable.getSelectionModel().removeListSelectionListener(routingNeighborListSelectionListener);
    }

    /**
     * The data-change event fires with the listener detached, so any selection reset it causes is
     * not reported to the panel.
     */
    public void refresh() {
    	deactivateListSelectionListener();
        model.fireTableDataChanged();
        activateListSelectionListener();
    }

    protected void setSelectedNeighbors(Set<Pair<DeviceSerial, String>> neighborIds) {
        // Does nothing while the pane is not showing, and currentSelectionSet then stays as it
        // was.
        if (isShowing()) {

            if (currentSelectionSet.equals(neighborIds)) {
                return;
            }

            //only need to update selection if we haven't in the past or if we are adding selections
            Set addSet = CollectionUtils.setDifference(neighborIds, currentSelectionSet);

            int scrollRowIndex = -1;

            JTable mainTable = getMainTable();
            // The selection is rebuilt from scratch, so rows not in neighborIds end up unselected.
            mainTable.clearSelection();
            for (int i = 0; i < mainTable.getRowCount(); i++) {
                int index = ((SortableTable) mainTable).getActualRowAt(i);
                RoutingNeighborDto neighborDto = getRoutingNeighborDtoAtRowIndex(index);
                DeviceSerial deviceSerial = neighborDto.getDeviceSerial();
                String id = neighborDto.getId();
                ImmutablePair<DeviceSerial, String> pair = new ImmutablePair<>(deviceSerial, id);
                if (neighborIds.contains(pair)) {

                    // Selects view row i, since the selection model works on view indexes.
                    mainTable.getSelectionModel().addSelectionInterval(i, i);

                    if (addSet.contains(pair)) {
                        // Later matches overwrite earlier ones, so the scroll target is the last
                        // newly added pair in view order.
                        scrollRowIndex = i;
                    }

                }

            }

            // Elements are copied into the existing set, so later changes to the caller's set do
            // not alter it.
            currentSelectionSet.clear();
            currentSelectionSet.addAll(neighborIds);

            if (scrollRowIndex >= 0) {
                ((SortableTable) mainTable).scrollRowToVisible(scrollRowIndex);
            }

            revalidate();
        }
    }


    class RoutingNeighborListSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return; //ignore this ... just noise.  we'll process once adjusting is complete
            }

            if (currentSelectionSet.equals(getSelectedNeighborIds())) {
                return;  //nothing has changed
            }

            currentSelectionSet = getSelectedNeighborIds();
            //update the buttons on the panel based on the new selection
            parent.updateButtons();

            // updateButtons runs before the controller is told about the new selection.
            parent.updateControllerSelection(CollectionUtils.toImmutableSet(currentSelectionSet));
        }
    }

    class TableMouseListener extends MouseAdapter {

        public void mousePressed(MouseEvent me) {

        }

        public void mouseReleased(MouseEvent me) {

        }

        /**
         * Handles only double clicks; the event source is cast to SortableTable because this
         * listener is attached to the pane's own tables.
         */
        public void mouseClicked(MouseEvent me) {
            if(me.getClickCount()==2) {
                SortableTable st = (SortableTable)me.getSource();

                Point p = me.getPoint();
                int rowIndex = st.rowAtPoint(p);
                st.getActualRowAt(rowIndex);
            }
        }
    }

    class StatusCellRenderer extends DefaultTableCellRenderer {
        public StatusCellRenderer() {
        }
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Blanks the text whatever the value and centres it, keeping the default background
            // and selection colours.
            JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setText("");
            label.setHorizontalAlignment(JLabel.CENTER);
            return label;
        }
    }

    class DestCellRenderer extends DefaultTableCellRenderer {
        public DestCellRenderer() {
        }
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof Ipv4Address) {
                // An Ipv4Address is formatted to text and passed back through this method, which
                // then takes the default path.
                return getTableCellRendererComponent(table, ((Ipv4Address)value).format(), isSelected, hasFocus, row, column);
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
    class IntegerStatCellRenderer extends DefaultTableCellRenderer {
        /**
         * Locale-default NumberFormat cast to DecimalFormat, one per renderer; its fraction digits
         * are reset to zero on every call.
         */
        private DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        private boolean valueSensitive = false;

        public IntegerStatCellRenderer(boolean valueSensitive) {
            this.valueSensitive = valueSensitive;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(JLabel.RIGHT);
            // Only Float values are reformatted; other types keep what the default renderer set.
            if (value instanceof Float) {
                Float f = (Float)value;
                // With zero fraction digits, 12.6f shows as 13, and 1234.2f shows as 1,234 in an
                // English locale.
                df.setMaximumFractionDigits(0);
                df.setMinimumFractionDigits(0);

                label.setText("" + df.format(f));
                // A value-sensitive renderer draws any count above zero in orange; zero or a
                // negative value keeps the table's normal or selection colour.
                if (valueSensitive && f > 0) {
                    label.setForeground(new Color(255, 131,0));
                } else {
                    label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                }
            }
            return label;
        }
    }

    class ErrorRenderer extends DefaultTableCellRenderer {
        public ErrorRenderer() {
        }
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Ok is green, Other and None use the normal colours and every other code is red;
            // values that are not an IpslaErrorCode keep the default rendering.
            if (value instanceof IpslaErrorCode) {
                IpslaErrorCode error = (IpslaErrorCode)value;
                if (error != null) {
                    String s = error.getDescription();
                    label.setText(s);
                }
                if (error == IpslaErrorCode.Ok) {
                    label.setForeground(Color.GREEN);
                } else if (error == IpslaErrorCode.Other || error == IpslaErrorCode.None) {
                    label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                } else {
                    label.setForeground(Color.RED);
                }
            }
            return label;
        }
    }
    class FloatStatCellRenderer extends DefaultTableCellRenderer {
        private DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(JLabel.RIGHT);
            // The view row is converted to a model row so the column 0 check reads the same
            // neighbor.
            int actualRow = ((SortableTable)table).getActualRowAt(row);
            if (model.getValueAt(actualRow, 0) != null && value instanceof Float) {
                // Two fixed fraction digits: 3.14159f shows as 3.14 and 2f as 2.00.
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);

                label.setText("" + df.format((Float)value));
            }
            return label;
        }
    }

    public boolean isRowSelected(){

        // getSelectedRow gives -1 when nothing is selected, so only an index from 0 up to the row
        // count counts as selected.
        int selectionCount = getSelectedRow();
        int rowCount = getRowCount();

        if(selectionCount>-1 && selectionCount<rowCount) return true;
        return false;
    }

    public boolean isGroupSelected() {
        for (Pair<DeviceSerial, String> pair : getSelectedNeighborIds()) {
            // Devices with no cached config count as not grouped; the loop returns on the first
            // pair whose IP SLA sits in a group schedule.
            ConfigModel configModel = services.getConfigModelCache().getCachedValue(pair.getFirst());
            if (configModel != null && configModel.hasIpSlaGroupScheduleWithIpsla(pair.getSecond())) {
                return true;
            }
        }
        return false;
    }

    public void writeOutTableData(FileWriter out) throws IOException {

        // Writes a header line of column names, then one line per model row in model order, not in
        // the on-screen sort order.
        for (int columnIndex = 0; columnIndex < model.getColumnCount(); columnIndex++) {
            String separator = ",";
            // The last header name is followed by a line separator instead of a comma.
            if (columnIndex == model.getColumnCount() - 1) {
                separator = System.getProperty("line.separator");
            }
            out.write(getNestedHeaderColumnName(columnIndex) + separator);
        }

        for (int rowIndex = 0; rowIndex < model.getRowCount(); rowIndex++) {
            for (int colIndex = 0; colIndex < model.getColumnCount(); colIndex++) {
                String s = "";
                Object obj = model.getValueAt(rowIndex, colIndex);
                // Null cells are written as empty fields.
                if (obj != null) {
                    s = obj.toString();
                    if (obj instanceof Boolean) {
                        // A Boolean in column 0 becomes Running or Stopped; a Boolean in any other
                        // column keeps its toString text.
                        if (colIndex == 0) {
                            boolean isRun = ((Boolean)obj).booleanValue();
                            s = isRun ? "Running" : "Stopped";
                        }
                    } else if (obj instanceof IpslaTestStatus) {
                        IpslaTestStatus status = (IpslaTestStatus)obj;
                        s = status.getToolTipText();
                    } else if (obj instanceof IpslaErrorCode) {
                        IpslaErrorCode errorCode = (IpslaErrorCode)obj;
                        s = errorCode.getDescription();
                    }

                    // Commas and line separators inside a value become spaces, so one cell cannot
                    // split a row or a line.
                    s = s.replace(',', ' ');

                    s = s.replace(System.getProperty("line.separator"), " ");
                }
                // Every cell, the last one included, is followed by a comma, so data lines end in
                // a comma before the separator, unlike the header line.
                out.write(s + ",");
            }
            out.write(System.getProperty("line.separator"));
        }
        // A blank line ends the output.
        out.write(System.getProperty("line.separator"));
    }

    private String getNestedHeaderColumnName(int col) {
        String name = model.getColumnName(col);
        return name;

    }
}

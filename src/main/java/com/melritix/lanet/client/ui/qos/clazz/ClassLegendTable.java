/*
 * Shows QoS class legends in a sortable table whose first column pairs a check box with the legend
 * name and whose other columns show rates. Visibility is kept in selectionMap, keyed by legend
 * name and shared with the check-box renderer. A click on the check-box area, or selectAllLegends
 * and deselectAllLegends, changes the map, passes the whole map to every registered listener, then
 * refreshes the table while keeping the selected row. View rows and model rows are converted with
 * getActualRowAt and getSortedRowAt so that sorting does not mix up legends.
 */
package com.melritix.lanet.client.ui.qos.clazz;

import com.jidesoft.grid.SortableTable;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qos.interfce.Legend;
import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.preferences.UnitType;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class ClassLegendTable extends SortableTable {
    /**
     * One shared renderer draws the name and rate cells and also serves as the delegate inside the
     * check-box column.
     */
    private final TableCellRenderer LEGEND_RENDERER = new LegendCellRenderer();
    private CheckTableCellRenderer checkTableCellRenderer;
    private QosClassLegendTableModel model;
    /**
     * Maps each legend name to its visibility; the check-box renderer holds this same map, so a
     * change here shows on the next repaint. Entries are never removed, so a name that leaves and
     * later returns keeps its earlier state.
     */
    private Map<String, Boolean> selectionMap;
    private List<LegendSelectionListener> legendSelectionListeners;
    private final ClientServices services;
    private final ClientPreferences preferences;

    public ClassLegendTable(List<Legend> legends, ClientServices services) {
        // The map and listener list must exist before init, because init fills the map and builds
        // the check-box renderer on it.
        this.selectionMap = new HashMap<String, Boolean>();
        this.legendSelectionListeners = new ArrayList<LegendSelectionListener>();
        model = new QosClassLegendTableModel(legends);
        this.services = services;
        this.preferences = services.getClientPreferences();
        init(legends, model);
    }

    private void init(List<Legend> legends, QosClassLegendTableModel model) {
        this.model = model;
        setModel(model);
        setRowHeight(18);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0,0));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);

        // Every initial legend starts visible; legends with the same name share one entry.
        for(Legend legend : legends){
            selectionMap.put(legend.getName(), true);
        }

        checkTableCellRenderer = new CheckTableCellRenderer(LEGEND_RENDERER, selectionMap);

        getColumnModel().getColumn(0).setCellRenderer(checkTableCellRenderer);
        getColumnModel().getColumn(0).setPreferredWidth(100);

        getColumnModel().getColumn(1).setCellRenderer(LEGEND_RENDERER);
        getColumnModel().getColumn(1).setPreferredWidth(80);

        // The third column is configured only when the model exposes more than two columns.
        if(getColumnModel().getColumnCount() > 2) {
            getColumnModel().getColumn(2).setCellRenderer(LEGEND_RENDERER);
            getColumnModel().getColumn(2).setPreferredWidth(80);
        }

        LegendSelectionManager manager = new LegendSelectionManager();
        this.addMouseListener(manager);
    }

    public Legend getRow(int row) {
        return model.getRow(row);
    }

    /**
     * Writes through the model's column 0 and leaves selectionMap and the listeners untouched.
     */
    public void setRowVisible(boolean bool, int row) {
        model.setValueAt(bool, row, 0);
    }

    /**
     * Returns the model index of the legend named hilighted, or a negative value when there is
     * none, as updateLegends reads it.
     */
    public int updateModel(List<Legend> legends, String hilighted) {
        return model.update(legends, hilighted);
    }

    public List<Legend> getLegends() {
        return model.getLegends();
    }

    public void updateLegends(List<Legend> newLegends) {
        int selectedIndex;
        // Stays empty when no row is selected.
        String currentHilighted = "";

        if (this.getSelectedRow() > -1) {
            // The selected row is a view index, so it is converted to a model index before the
            // legend's name is read.
            currentHilighted = getRow(getActualRowAt(getSelectedRow())).getName();
        }

        selectedIndex = updateModel(newLegends, currentHilighted);

        // Only names not yet in the map default to visible; existing names keep their check state.
        for (Legend legend : newLegends) {
            if (selectionMap.get(legend.getName()) == null ) {
                selectionMap.put(legend.getName(), true);
            }
        }

        if (selectedIndex > -1) {
            // The model index returned by the update is converted back to a view index, so the
            // same legend stays selected under sorting.
            getSelectionModel().setSelectionInterval(getSortedRowAt(selectedIndex), getSortedRowAt(selectedIndex));
        }
    }

    private void refreshTableData() {
        int selectedIndex;

        // The selection is captured before the full data change, because that change resets the
        // table's selection, and it is restored by the same view index.
        selectedIndex = this.getSelectedRow();
        this.model.fireTableDataChanged();

        if (selectedIndex > -1) {
            getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
        }
    }

    public void selectAllLegends() {
        for (Legend legend : model.getLegends()) {
            selectionMap.put(legend.getName(), true);
        }
        // Listeners get the live map itself, before the table is refreshed.
        for(LegendSelectionListener listener : legendSelectionListeners){
            listener.legendSelectionChanged(selectionMap);
        }
        refreshTableData();

    }

    public void deselectAllLegends() {
        for (Legend legend : model.getLegends()) {
            selectionMap.put(legend.getName(), false);
        }
        for(LegendSelectionListener listener : legendSelectionListeners){
            listener.legendSelectionChanged(selectionMap);
        }
        refreshTableData();
    }

    public void addLegendSelectionListener(LegendSelectionListener chart) {
        this.legendSelectionListeners.add(chart);
    }

    public void removeLegendSelectionListener(LegendSelectionListener chart){
        this.legendSelectionListeners.remove(chart);
    }

    public void removeAllLegendSelectionListeners() {
        this.legendSelectionListeners.clear();
    }

    /**
     * A ClassLegend value shows its name with a swatch icon tinted in its color, and a String
     * shows as plain text. Any other value is treated as a rate and right-aligned; its percentage
     * form needs the interface speed of the row's legend.
     */
    class LegendCellRenderer extends DefaultTableCellRenderer{
        private String speed = "";
        private NumberFormat nf = NumberFormat.getInstance();

        public LegendCellRenderer() {
            super();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            label.setHorizontalAlignment(JLabel.LEFT);
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

            if (value instanceof ClassLegend) {
                ClassLegend legend = (ClassLegend) value;
                label.setText(legend.getName());

                ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), legend.getColor()));
                label.setIcon(colorIcon);

            } else if(value instanceof String) {
                label.setText((String)value);
                label.setIcon(null);
            } else  {

                String[] path;
                String routerSerial;
                String interName;

                // The legend's path holds the router serial at index 1 and the interface name at
                // index 2; the hierarchy model gives that interface's speed.
                if(table.getModel().getValueAt(row,0) instanceof Legend) {
                    Legend legend = (Legend) table.getModel().getValueAt(row, 0);
                    path = new String[legend.getPath().size()];
                    legend.getPath().toArray(path);
                    routerSerial = path[1];
                    interName = path[2];

                    HierarchyMonitorModel hierarchyModel = services.getHierarchyMonitorModel();
                    if(hierarchyModel.getInterface(new DeviceSerial(routerSerial), interName) != null) {
                        speed = String.valueOf(hierarchyModel.getInterface(new DeviceSerial(routerSerial), interName).getSpeed());
                    }
                }

                label.setText(formatRate(value));
                label.setIcon(null);
                label.setHorizontalAlignment(JLabel.RIGHT);
            }
            return label;
        }

        /**
         * Non-Float values give empty text. Without a speed, or when the legendUnitType preference
         * is not Percentage, the rate is a whole number: negative gives empty text, 0 gives "0",
         * 0.4 gives "<1" and 1234.6 gives 1235 with the locale's grouping.
         */
        public String formatRate(Object value) {
            String s = "";
            if (value instanceof Float) {
                Float f = (Float)value;

                if(speed== null || speed.length() == 0 || !preferences.getGeneralStringPreference("legendUnitType").equals(UnitType.Percentage.name())) {
                    nf.setMaximumFractionDigits(0);
                    nf.setMinimumFractionDigits(0);
                    s = ("" + nf.format(f));

                    if(f < 0) {
                        s = "";
                    }
                    else if(f == 0) {
                        s = "0";
                    }
                    else if(f < 1) {
                        s = "<1";
                    }
                } else {
                    // A negative rate shows as empty text in percentage mode as well.
                    if(f == null || f < 0) {
                        return s;
                    }
                    try{
                        // For example, speed "100000" and rate 25 give 25 / 100 * 100 = 25.00; a
                        // speed that does not parse gives empty text.
                        float intSpeed = Float.parseFloat(speed);

                        // rate as a percentage of the interface speed
                        f = (f / (intSpeed / 1000)) * 100;
                        nf.setMaximumFractionDigits(2);
                        nf.setMinimumFractionDigits(2);
                        s = ("" +  nf.format(f));
                    } catch (NumberFormatException ex) {
                        return s;
                    }
                }
            }
            return s;
        }
    }

    class LegendSelectionManager extends MouseAdapter
    {
        /**
         * The hotspot is the preferred width of a fresh check box, which approximates the box
         * drawn at the west edge of column 0.
         */
        private int hotspot = new JCheckBox().getPreferredSize().width;

        public void mouseClicked(MouseEvent me)
        {
            int row = rowAtPoint(me.getPoint());
            if (row < 0){
                return;
            }

            // The clicked view row is converted to a model row before the legend is read.
            Legend legend = getRow(getActualRowAt(row));
            int cellRect = getCellRect( row, 0, false ).x;

            // toggle only when the click lands on the check box area of the first column
            if (me.getX() >= cellRect && me.getX() <= cellRect + hotspot)
            {
                try
                {
                    String name = legend.getName();
                    // Flips this legend's visibility, and every listener receives the whole map.
                    selectionMap.put(name, !selectionMap.get(name));
                    for(LegendSelectionListener listener : legendSelectionListeners){
                        listener.legendSelectionChanged(selectionMap);
                    }
                }
                finally
                {
                    // The finally block makes the table refresh even if a listener throws.
                    refreshTableData();
                }
                return;
            }
        }
    }
}

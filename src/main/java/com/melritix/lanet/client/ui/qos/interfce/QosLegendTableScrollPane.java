/*
 * Shows QoS legend rows for one device interface as a scrollable tree table with a checkbox name
 * column, rate columns and a totals footer. The constructor wires the tree model, the totals model
 * and a shared legend selection model into a JIDE TableScrollPane, then installs renderers and
 * listeners. Clicks inside a row's checkbox area toggle that row and mirror the change into the
 * selection model; popup triggers build a context menu whose items depend on the chart type.
 * updateLegends pushes new data into the selection model, the tree model and the totals model, in
 * that order. Export walks the original rows recursively and reads the unit preference to choose
 * raw values or percentages of interface speed.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.TableCustomizer;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.TristateCheckBox;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.CustomMouseWheelListener;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.QoSClientActions;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.qos.clazz.QosClassChartsManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.preferences.Unit;
import com.melritix.lanet.commons.ui.preferences.UnitType;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts as its own column-model and component listener, so both column margin changes and pane
 * resizes re-apply the same cap on the name column width.
 */
public class QosLegendTableScrollPane extends TableScrollPane implements TableColumnModelListener, ComponentListener {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Draws legend names; the checkbox renderer wraps it so the name column shows a tristate
     * checkbox beside each legend.
     */
    private final TableCellRenderer legendRenderer;
    /**
     * One instance serves every main-table column and every footer column, so setUnitType changes
     * the formatting of all rate cells at once.
     */
    private QosLegendRateRenderer legendRateRenderer;
    private QosLegendCheckboxRenderer checkBoxRenderer;

    private ClientServices services;
    private ClientPreferences preferences;
    private ClientActions clientActions;
    private QoSClientActions qosClientActions;
    private LicenseFeatures licenseFeatures;

    private DeviceSerial deviceSerial;
    private String deviceName;
    private String interfaceName;

    private QosClassChartsManager qosClassChartManager;

    private QosLegendTreeTableModel model;
    private QosLegendTreeTableTotalModel totalModel;
    /**
     * Row selection states in the tree model and the selections held here are kept in step by the
     * click handler and the select-all and select-none methods.
     */
    private QosLegendSelectionModel<QosLegend> selectionModel;

    private QosChartType chartType;

    /**
     * Rebuilt on every popup trigger, so each menu reflects the row under the pointer.
     */
    private JPopupMenu popupMenu;

    private JLabel totalLabel;

    private JTable footerTable;

    /**
     * Read once from the legendUnitType preference at construction; the export code reads that
     * preference again instead of using this field.
     */
    private UnitType unitType;

    public QosLegendTableScrollPane(ClientServices services, DeviceSerial deviceSerial, String deviceName, String interfaceName, String interfaceSpeed, QosLegendTreeTableModel model,
                                    QosLegendTreeTableTotalModel totalModel, QosLegendSelectionModel<QosLegend> selectionModel, QosChartType chartType, QosClassChartsManager qosClassChartManager) {

        // The tree model feeds the row header and main tables and the totals model feeds the
        // column footer; the createTable override decides which table class each becomes.
        super(model, totalModel, true);
        this.services = services;
        this.preferences = services.getClientPreferences();
        this.clientActions = services.getClientActions();
        this.licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        this.qosClientActions = services.getQoSClientActions();
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.interfaceName = interfaceName;
        this.model = model;
        this.totalModel = totalModel;
        this.selectionModel = selectionModel;
        this.chartType = chartType;
        this.qosClassChartManager = qosClassChartManager;

        addMouseWheelListener(new CustomMouseWheelListener(this));

        this.totalLabel = new JLabel("Total: ");
        totalLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        totalLabel.setVerticalAlignment(SwingConstants.TOP);
        // The label sits in the lower left corner, beside the footer row, so it labels the totals.
        setCorner(JScrollPane.LOWER_LEFT_CORNER, totalLabel);

        // The unit chosen here only sets the rate renderer's initial formatting; setUnitType
        // changes the renderer later.
        String pref = preferences.getGeneralStringPreference("legendUnitType");
        this.unitType = UnitType.getEnumForName(pref);

        this.legendRateRenderer = new QosLegendRateRenderer(interfaceSpeed, unitType);
        this.legendRenderer = new QosLegendRenderer(services, chartType, deviceSerial, interfaceName);
        this.checkBoxRenderer = new QosLegendCheckboxRenderer(legendRenderer);

        // The row header table holds the single name column; its mouse listener handles checkbox
        // toggling and popups.
        JTable headerTable = getRowHeaderTable();
        headerTable.addMouseListener(new LegendSelectionMouseAdapter());
        TableColumn nameColumn = headerTable.getColumnModel().getColumn(0);
        nameColumn.setPreferredWidth(150);
        // setWidth sets the current width while setPreferredWidth gives layout a smaller hint; the
        // maximum width is capped later by columnMarginChanged and componentResized.
        nameColumn.setWidth(520);
        nameColumn.setCellRenderer(checkBoxRenderer);
        // Registering both listeners keeps the name column's maximum width tied to the pane width
        // when columns are dragged and when the pane is resized.
        headerTable.getColumnModel().addColumnModelListener(this);
        addComponentListener(this);

        JTable mainTable = getMainTable();
        // The same adapter class is used here so popup triggers on rate cells also open the menu;
        // its row lookup always uses the row header tree table's rowAtPoint with this event's
        // point.
        mainTable.addMouseListener(new LegendSelectionMouseAdapter());
        mainTable.getTableHeader().setReorderingAllowed(false);
        // Every rate column gets the shared rate renderer and a width of 100.
        for (int i = 0; i < mainTable.getColumnCount(); i++) {
            mainTable.getColumnModel().getColumn(i).setWidth(100);
            mainTable.getColumnModel().getColumn(i).setCellRenderer(legendRateRenderer);
        }
        // Filling the viewport lets clicks below the last row still reach the table, where
        // rowAtPoint returns -1 and the adapter returns early.
        mainTable.setFillsViewportHeight(true);

        footerTable = getColumnFooterTable();
        // In left-to-right orientation the lower leading corner is the total label set above, so
        // the footer matches the label's background.
        footerTable.setBackground(getCorner(LOWER_LEADING_CORNER).getBackground());

        for (int i = 0; i < footerTable.getColumnCount(); i++) {
            footerTable.getColumnModel().getColumn(i).setCellRenderer(legendRateRenderer);
        }
    }

    /**
     * Marks each row returned by getRows as selected, tells the selection model to select all,
     * then fires a data change so the checkbox renderer repaints with the new states.
     */
    public void selectAllLegends() {
        for (QosLegendRow legendRow : model.getRows()) {
            // 1 = selected
            legendRow.setSelectionState(1);
        }

        selectionModel.selectAllLegends();
        model.fireTableDataChanged();
    }

    /**
     * Same steps as selectAllLegends, with state 0 and deselectAllLegends on the selection model.
     */
    public void deselectAllLegends() {
        for (QosLegendRow legendRow : model.getRows()) {
            // 0 = deselected
            legendRow.setSelectionState(0);
        }

        selectionModel.deselectAllLegends();
        model.fireTableDataChanged();
    }

    /**
     * Changes only the shared rate renderer; it neither stores the unit in unitType nor updates
     * the preference that export reads.
     */
    public void setUnitType(UnitType unitType) {
        legendRateRenderer.setUnitType(unitType);
    }

    /**
     * Writes comma-separated text: a header line of the model's column names, one line per legend
     * row with two spaces of indent per tree depth, a Total line from row 0 of the totals model,
     * then an empty line.
     */
    public void writeOutLegendTableData(File file, FileWriter out) throws IOException {
        for (int i = 0; i < model.getColumnCount(); i++) {
            String separator = ",";
            // The last column name ends with the platform line separator instead of a comma, so
            // columns A, B and C give A,B,C followed by a newline.
            if (i == model.getColumnCount() - 1) {
                separator = System.getProperty("line.separator");
            }
            out.write(model.getColumnName(i) + separator);
        }

        // Only the top-level original rows are walked here, since writeLegendRow recurses into
        // children itself; entries that are not QosLegendRow are skipped.
        for (Object obj : model.getOriginalRows()) {
            if (obj instanceof QosLegendRow) {
                QosLegendRow row = (QosLegendRow) obj;
                writeLegendRow(row, out, 0);
            }
        }

        // Column 0 is the name column, so the total loop starts at 1 after writing the Total
        // label.
        out.write("Total,");
        for (int j = 1; j < model.getColumnCount(); j++) {
            String separator = ",";
            if (j == model.getColumnCount() - 1) {
                separator = System.getProperty("line.separator");
            }
            // The total cell is parsed from its text form; a null cell or unparsable text leaves f
            // null, which both output paths write as an empty field.
            Float f = null;
            Object object = totalModel.getValueAt(0, j);
            if (object != null) {
                try {
                    f = Float.parseFloat(object.toString());
                } catch (NumberFormatException ex) {
                    LOGGER.error("Error parsing number.", ex);
                }
            }

            // Percentage mode divides by interface speed; any other unit writes the raw value,
            // with negative values written as an empty field.
            String name = preferences.getGeneralStringPreference("legendUnitType");
            if (UnitType.getEnumForName(name).equals(UnitType.Percentage)) {
                out.write(convertValueToPercentage(f) + separator);
            } else {
                writeValue(f, out, separator, "");
            }
        }
        // Adds an empty line after the Total line's own separator.
        out.write(System.getProperty("line.separator"));
    }

    /**
     * Writes one line for the row, then its children one level deeper, unless the row is collapsed
     * into a single tunnel/policy/class line.
     */
    private void writeLegendRow(QosLegendRow row, FileWriter out, int offset) throws IOException {
        // Indent comes before the name, two spaces per level, so a grandchild of a top row starts
        // with four spaces.
        writeOffset(offset, out);
        String legendName = null;
        QosLegend legend = row.getLegend();
        // A copy of the legend's path; the tunnel check looks for the literal element Tunnel
        // Destination IP anywhere in it.
        List<String> legendPath = new ArrayList<>(legend.getPath());
        String unitName = preferences.getGeneralStringPreference("legendUnitType");

        // A tunnel destination row with a single policy is written as one line named
        // "tunnel/policy/class" with the values of its class legend.
        if (legendPath != null) {
            if (legendPath.contains("Tunnel Destination IP")) {
                if (row.hasChildren()) {
                    StringJoiner qosLegendName = new StringJoiner("/");
                    String tunnelDstName = legend.getName();
                    if (tunnelDstName != null && !tunnelDstName.isEmpty()) {
                        qosLegendName.add(tunnelDstName);
                    }
                    // Collapsing only happens when the tunnel row has exactly one child policy row
                    // and that policy row has children of its own.
                    if (row.getChildrenCount() == 1) {
                        QosLegendRow policyRow = (QosLegendRow) row.getChildAt(0);
                        if (policyRow != null && policyRow.hasChildren()) {
                            QosLegend policyLegend = policyRow.getLegend();
                            String policyName = null;
                            if (policyLegend != null) {
                                policyName = policyLegend.getName();
                            }
                            if (policyName != null && !policyName.isEmpty()) {
                                qosLegendName.add(policyName);
                            }

                            // Every class child whose path has exactly nine elements appends its
                            // name and replaces legend, so with several such children the names
                            // accumulate and the last one's values are written. Example: tunnel
                            // T1, policy P1 and one qualifying class C1 give the name T1/P1/C1
                            // with C1's values.
                            for (Object child : policyRow.getChildren()) {
                                QosLegendRow classDefaultRow = (QosLegendRow) child;
                                if (classDefaultRow != null && classDefaultRow.getLegend() != null) {
                                    QosLegend classLegend = classDefaultRow.getLegend();
                                    if (classLegend != null && classLegend.getPath().size() == 9) {
                                        String classDefaultName = classLegend.getName();
                                        if (classDefaultName != null && !classDefaultName.isEmpty()) {
                                            qosLegendName.add(classDefaultName);
                                        }
                                        legendName = qosLegendName.toString();
                                        legend = classLegend;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // If no class qualified, legendName stays null and the row is written under its own name
        // with its own values.
        writeValuesForALegend(unitName, legendName, legend, out);

        // A tunnel row written as its one class line already stands for its children.
        if (legendName == null && row.getChildren() != null) {
            if (!row.getChildren().isEmpty()) {
                // Children are cast to QosLegendRow without a check, so every child in the tree
                // must be of that type.
                for (Object child : row.getChildren()) {
                    writeLegendRow((QosLegendRow) child, out, offset + 1);
                }
            }
        }
    }

    /**
     * Writes the name, then the current, max, avg5m and avg1h values, ending with the line
     * separator; a non-null override replaces the legend's own name.
     */
    private void writeValuesForALegend(String unitName, String legendNameOverride, QosLegend qosLegend, FileWriter out) throws IOException {
        if (legendNameOverride != null) {
            out.write(legendNameOverride + ",");
        } else {
            out.write(qosLegend.getName() + ",");
        }

        // In percentage mode each value goes through convertValueToPercentage, where null becomes
        // an empty field; otherwise writeValue also blanks negative values.
        if (UnitType.getEnumForName(unitName).equals(UnitType.Percentage)) {
            out.write(convertValueToPercentage(qosLegend.getCurrent()) + ",");
            out.write(convertValueToPercentage(qosLegend.getMax()) + ",");
            out.write(convertValueToPercentage(qosLegend.getAvg5m()) + ",");
            out.write(convertValueToPercentage(qosLegend.getAvg1h()) + System.getProperty("line.separator"));
        } else {
            writeValue(qosLegend.getCurrent(), out, ",", "");
            writeValue(qosLegend.getMax(), out, ",", "");
            writeValue(qosLegend.getAvg5m(), out, ",", "");
            writeValue(qosLegend.getAvg1h(), out, System.getProperty("line.separator"), "");
        }
    }

    /**
     * Looks up the interface speed from the hierarchy monitor model on each call and returns value
     * / (speed / 1000) * 100 as a float string. Example: speed 100000 and value 25 give 25 / 100 *
     * 100 = 25.0. A null value returns an empty string before any lookup.
     */
    private String convertValueToPercentage(Number value) {
        if (value == null) {
            return "";
        }
        long speed = services.getHierarchyMonitorModel()
            .getInterface(deviceSerial, interfaceName)
            .getSpeed();
        try {
            value = value.floatValue() / ((float) speed / 1000.0F) * 100;
            return value.toString();
        } catch (NumberFormatException ex) {
            return "";
        }
    }

    /**
     * Zero or a negative offset writes nothing.
     */
    private void writeOffset(int offset, FileWriter out) throws IOException {
        for (int i = 0; i < offset; i++) {
            out.write("  ");
        }
    }

    /**
     * Null and negative numbers both produce only the separator, leaving an empty field. Otherwise
     * the double form is written, so 12.5f gives 12.5 and 3 gives 3.0; a non-empty unit is
     * appended after a space.
     */
    private void writeValue(Number n, FileWriter out, String separator, String unit) throws IOException {
        if (n == null) {
            out.write("" + separator);
        } else if (n.doubleValue() < 0) {
            out.write("" + separator);
        } else {
            out.write(n.doubleValue() + (unit.isEmpty() ? "" : " " + unit) + separator);
        }
    }

    /**
     * Listeners are held by the shared selection model, not by this pane.
     */
    public void addLegendSelectionListener(LegendSelectionListener l) {
        this.selectionModel.addLegendSelectionListener(l);
    }

    public void removeLegendSelectionListener(LegendSelectionListener l) {
        this.selectionModel.removeLegendSelectionListener(l);
    }

    /**
     * Selection is updated first with the incoming legends, before the tree model rebuilds its
     * rows; the totals model receives the separate total legend.
     */
    public void updateLegends(List<QosLegend> legends, QosLegend totalLegend) {
        this.selectionModel.updateLegendSelection(legends);
        this.model.updateLegends(legends);
        this.totalModel.updateLegend(totalLegend);
    }

    /**
     * For type 1 a TreeTable is built with tree lines off and collapsed rows included in Excel
     * export; the mouse adapter casts the row header table to TreeTable, so that table has to come
     * from this branch. Other types get the default table.
     */
    @Override
    protected JTable createTable(TableModel model, boolean sortable, int type) {
        if (type == 1) {
            TreeTable treeTable = new TreeTable(model);
            treeTable.setShowTreeLines(false);
            treeTable.setExportCollapsedRowsToExcel(true);
            return treeTable;
        }

        return super.createTable(model, sortable, type);
    }

    /**
     * Returns a new customizer on each call: no grid, 18-pixel rows, single-row selection, and
     * tree lines turned on for tree tables, which overrides the off setting from createTable once
     * applied.
     */
    public TableCustomizer getTableCustomizer() {
        return new TableCustomizer() {
            public void customize(JTable table) {
                table.setShowGrid(false);
                table.setRowHeight(18);
                table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                table.setRowSelectionAllowed(true);
                table.setColumnSelectionAllowed(false);

                if (table instanceof TreeTable) {
                    ((TreeTable) table).setShowTreeLines(true);
                }
            }
        };
    }

    /**
     * Handles mouse events on the row header and main tables: popup triggers open the context menu
     * when a class chart manager exists, and plain clicks inside the checkbox area toggle the
     * row's selection.
     */
    class LegendSelectionMouseAdapter extends MouseAdapter {

        /**
         * Width of a default tristate checkbox, used as the horizontal size of the clickable
         * checkbox zone.
         */
        private int hotspot = new TristateCheckBox().getPreferredSize().width;

        /**
         * Captured when the adapter is created; both adapter instances use the row header table
         * for row lookup.
         */
        private TreeTable treeTable = (TreeTable) getRowHeaderTable();

        @Override
        public void mouseClicked(MouseEvent me) {
            // rowAtPoint gives -1 for points outside any row, which ends the handler.
            int row = treeTable.rowAtPoint(me.getPoint());
            if (row < 0) {
                return;
            }

            // Converts the view row to the underlying model row index before looking up the legend
            // row.
            int actual = treeTable.getActualRowAt(row);
            QosLegendRow legendRow = model.getRowAt(actual);

            // Popup triggers are checked in clicked, pressed and released because platforms differ
            // in which mouse event reports isPopupTrigger.
            if (me.isPopupTrigger() && qosClassChartManager != null) {
                showPopupMenu(me, legendRow);
            } else {
                Expandable temp = legendRow;
                // Example: indent 16 and a row with two ancestors give offset 48; with cell x 0
                // and a 20-pixel checkbox, only clicks with x from 48 to 68 reach the toggle.
                int offset = getCheckBoxLocationOffset(temp);
                int cellX = treeTable.getEditorCellRect(row, 0).x;
                if (me.getX() < cellX + offset) {
                    return;
                } else if (me.getX() > cellX + offset + hotspot) {
                    return;
                }
                // After toggling, state 1 adds the row to the selection model and state 0 removes
                // it; any other state changes neither. The data change event repaints the
                // checkboxes.
                legendRow.toggleSelectionState();
                int state = legendRow.getSelectionState();
                if (state == 1) {
                    selectionModel.addLegendSelection(legendRow);
                } else if (state == 0) {
                    selectionModel.removeLegendSelection(legendRow);
                }
                model.fireTableDataChanged();
            }
        }

        /**
         * Only opens the popup; selection toggling happens on click.
         */
        @Override
        public void mousePressed(MouseEvent me) {
            int row = treeTable.rowAtPoint(me.getPoint());
            if (row < 0) {
                return;
            }

            int actual = treeTable.getActualRowAt(row);
            QosLegendRow legendRow = model.getRowAt(actual);

            if (me.isPopupTrigger() && qosClassChartManager != null) {
                showPopupMenu(me, legendRow);
            }
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            int row = treeTable.rowAtPoint(me.getPoint());
            if (row < 0) {
                return;
            }
            int actual = treeTable.getActualRowAt(row);
            QosLegendRow legendRow = model.getRowAt(actual);
            if (me.isPopupTrigger() && qosClassChartManager != null) {
                showPopupMenu(me, legendRow);
            }
        }

        /**
         * Builds a fresh menu for the row: NBAR charts get one application item, the four
         * interface chart types get no chart-specific items, and all other chart types get class
         * statistics, adjust QoS and manage QoS items. Select All, Select None and Export are
         * appended in every case.
         */
        private void showPopupMenu(MouseEvent me, final QosLegendRow legendRow) {

            // Configuration items are disabled for monitor-only devices and when the license lacks
            // QoS configuration.
            boolean inMonitorOnly = services.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial);

            popupMenu = new JPopupMenu();

            if (chartType == QosChartType.IN_NBAR || chartType == QosChartType.OUT_NBAR) {
                JMenuItem menuItem = new JMenuItem();
                menuItem.setAction(new AbstractAction(MenuStrings.Qos.MANAGE_APPLICATION_RECOGNITION) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A legend named unknown opens the unknown ports view; any other name
                        // opens application management.
                        if (legendRow.getLegend().getName().equals("unknown")) {
                            clientActions.handleViewUnknownPorts(clientActions.getMainFrame(), deviceSerial, deviceName);
                        } else {
                            clientActions.handleManageApplications(clientActions.getMainFrame(), deviceSerial);
                        }
                    }
                });
                menuItem.setEnabled(licenseFeatures.isQosConfigurationEnabled() && !inMonitorOnly);

                popupMenu.add(menuItem);
            } else if (chartType != QosChartType.IN_INTERFACE && chartType != QosChartType.IN_INTERFACE_DROP
                && chartType != QosChartType.OUT_INTERFACE && chartType != QosChartType.OUT_INTERFACE_DROP) {
                JMenuItem menuItem1 = new JMenuItem();
                menuItem1.setAction(new AbstractAction("View Class Statistics") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        qosClassChartManager.showQosClassFrame(clientActions.getMainFrame(), services, deviceSerial,
                            interfaceName, legendRow.getLegend().getPath(), legendRow.getLegend().getObjectPair());
                    }
                });

                QosLegend rowLegend = legendRow.getLegend();
                if (rowLegend != null) {
                    List<String> legendPath = new ArrayList<>(rowLegend.getPath());
                    // Tunnel rows with a path shorter than nine elements get this item disabled;
                    // export uses the same nine-element length to find class rows.
                    if (legendPath.contains("Tunnel Destination IP") && legendPath.size() < 9) {
                        menuItem1.setEnabled(false);
                    }
                }

                popupMenu.add(menuItem1);

                boolean in = true;
                // Only the three OUT policy chart types count as output; every other type reaching
                // here adjusts input QoS.
                if (chartType == QosChartType.OUT_PRE_POLICY || chartType == QosChartType.OUT_POST_POLICY || chartType == QosChartType.OUT_DROP_POLICY) {
                    in = false;
                }
                final InterfaceDirection direction = (in) ? InterfaceDirection.INPUT : InterfaceDirection.OUTPUT;
                final String name = (in) ? MenuStrings.Qos.ADJUST_INPUT_QOS : MenuStrings.Qos.ADJUST_OUTPUT_QOS;
                JMenuItem menuItem2 = new JMenuItem();
                menuItem2.setAction(new AbstractAction(name) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        clientActions.handleEditBandwidthSettingsForInterface(clientActions.getMainFrame(), deviceSerial, interfaceName, direction);
                    }
                });
                menuItem2.setEnabled(licenseFeatures.isQosConfigurationEnabled() && !inMonitorOnly);

                popupMenu.add(menuItem2);

                JMenuItem menuItem3 = new JMenuItem();
                menuItem3.setAction(new AbstractAction(MenuStrings.Qos.MANAGE_QOS) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The last two path elements are taken as policy and class name, so the
                        // path needs at least two elements; a path A, P1, C1 edits policy P1 and
                        // class C1.
                        List<String> pathList = new ArrayList<>();
                        pathList.addAll(legendRow.getLegend().getPath());
                        String policyName = pathList.get(pathList.size() - 2);
                        String className = pathList.get(pathList.size() - 1);
                        qosClientActions.handleEditQosSettings(clientActions.getMainFrame(), deviceSerial, policyName, className);
                    }
                });
                menuItem3.setEnabled(licenseFeatures.isQosConfigurationEnabled() && !inMonitorOnly);

                popupMenu.add(menuItem3);
            }

            Icon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectAll.png");
            popupMenu.add(new AbstractAction("Select All", icon) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    selectAllLegends();
                }
            });

            icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectNone.png");
            popupMenu.add(new AbstractAction("Select None", icon) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    deselectAllLegends();
                }
            });

            icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/export.png");
            popupMenu.add(new AbstractAction("Export Legend Data", icon) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    exportData();
                }
            });

            // Shown at the event position in whichever table received the event.
            popupMenu.show(me.getComponent(), me.getX(), me.getY());
        }

        /**
         * Returns the indent times the row's depth plus one, counting parents until getParent is
         * null, so a top row with no parent gives one indent. With no expandable column 0 is
         * returned and the zone starts at the cell's left edge.
         */
        private int getCheckBoxLocationOffset(Expandable row) {
            if (treeTable.getExpandableColumn() < 0) {
                return 0;
            }

            int index = 1;
            while (row.getParent() != null) {
                row = row.getParent();
                index++;
            }

            int offset = treeTable.getIndent() * index;

            return offset;
        }
    }

    /**
     * A null file from the prompt means nothing is written. The output starts with one line of
     * device name, interface name, direction display name and title separated by semicolons,
     * followed by the table data; try-with-resources closes the writer even on failure.
     */
    private void exportData() {
        File file = ClientDialogs.promptExportLegendData(preferences, JideSwingUtilities.getFrame(QosLegendTableScrollPane.this));
        if (file != null) {
            try (FileWriter out = new FileWriter(file)) {
                String info = String.format("%s; %s; %s; %s%s", deviceName, interfaceName, chartType.getDirection().getDisplayName(),
                    getTitle(), System.getProperty("line.separator"));
                out.write(info);

                writeOutLegendTableData(file, out);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(QosLegendTableScrollPane.this,
                    "An exception has occurred.\n" + ex, "Export Legend Data",
                    JOptionPane.ERROR_MESSAGE);
                LOGGER.error("Error exporting legend data.", ex);
            }
        }
    }

    /**
     * Rate mode uses Pps for interface and interface-drop data and Kbps for all other data types;
     * any other unit type uses percent. The result is the data type description followed by in and
     * the unit, for example a description then in Kbps.
     */
    private String getTitle() {
        String name = preferences.getGeneralStringPreference("legendUnitType");
        String unitString = "";
        if (UnitType.getEnumForName(name).equals(UnitType.Rate)) {
            if (chartType.getDataType().equals(QosDataType.INTERFACE_DROP) || chartType.getDataType().equals(QosDataType.INTERFACE)) {
                unitString = Unit.Pps.toString();
            } else {
                unitString = Unit.Kbps.toString();
            }
        } else {
            unitString = Unit.Percent.getName();
        }
        return chartType.getDataType().getDescription() + " in " + unitString;
    }

    public void setFooterTableBackgroundColor(Color color) {
        footerTable.setBackground(color);
    }

    /**
     * Making the label opaque is needed for the background to show, since a JLabel is transparent
     * by default.
     */
    public void setTotalLabelBackgroundColor(Color color) {
        this.totalLabel.setOpaque(true);
        this.totalLabel.setBackground(color);
    }

    /**
     * Adding, removing and moving columns need no handling; only margin changes affect the name
     * column cap.
     */
    @Override
    public void columnAdded(TableColumnModelEvent e) {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
    }

    /**
     * Keeps at least 100 pixels for the rate columns once the pane is wider than 150: a 600-pixel
     * pane caps the name column at 500. At 150 or less the previous cap stays.
     */
    @Override
    public void columnMarginChanged(ChangeEvent e) {
        TableColumn nameColumn = getRowHeaderTable().getColumnModel().getColumn(0);
        if (getWidth() > 150) {
            nameColumn.setMaxWidth(getWidth() - 100);
        }
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
    }

    /**
     * Same cap as columnMarginChanged, re-applied whenever the pane changes size.
     */
    @Override
    public void componentResized(ComponentEvent e) {
        TableColumn nameColumn = getRowHeaderTable().getColumnModel().getColumn(0);
        if (getWidth() > 150) {
            nameColumn.setMaxWidth(getWidth() - 100);
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
}

/*
 * Displays the outcome of sending CLI commands to routers: a read-only domain and VRF, then three
 * tables for the hub master controller, the hub border routers and the branch routers.
 * setCliResults stores a PfrWizardResults, fills each table's model from it, and enables the
 * full-log button only when the overall result failed. Failure text is built by addResultsToString
 * on two paths. The button collects every failed router in table order from the stored results. A
 * click on a failed row's description cell shows only that router, taken from the table's own
 * model. The button path needs setCliResults to have run first, since it reads the stored results.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.jidesoft.grid.JideTable;
import com.melritix.lanet.client.ui.wizard.page.SelectFeaturePage;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * The panel that shows the details of the apply results so the user can make sure everything went according to plan.
 */
public class ReviewResultsPanel extends JPanel {

    /**
     * Neither field can be edited; each only echoes the value last passed to setDomain or setVrf.
     */
    private JTextField txtDomain;
    private JTextField txtVrf;
    private JTable hubMasterControllerTable;
    private JTable hubBorderRoutersTable;
    private JTable branchRoutersTable;
    /**
     * One model per table; setCliResults replaces the rows of all three on every call, so the
     * tables always show the latest results.
     */
    private DeviceResultsTableModel hubMasterControllerModel;
    private DeviceResultsTableModel hubBorderRoutersModel;
    private DeviceResultsTableModel branchRoutersModel;
    /**
     * Last value passed to setCliResults; showFullErrorLog reads it, so it stays null until that
     * setter has run.
     */
    private PfrWizardResults results;
    /**
     * Kept as a field so setCliResults can enable it only when the results are unsuccessful.
     */
    private final JButton btnViewErrorDetails;

    /**
     * Create the panel.
     */
    public ReviewResultsPanel() {
        //setup the different components
        setLayout(new MigLayout("", "[][grow][][]", "[][][][grow][grow][]"));
        // The layout has four columns, of which only the second grows, and six rows, of which only
        // rows 3 and 4 take extra height. Rows 3 and 4 hold the hub BR and branch tables, so the
        // hub MC table in row 2 keeps its preferred height. Each field and table spans columns 1
        // and 2, and the log button sits in column 2 of the last row.
        JLabel lblDomain = new JLabel("Domain:");
        add(lblDomain, "cell 0 0,alignx trailing");

        txtDomain = new JTextField();
        txtDomain.setEditable(false);
        add(txtDomain, "cell 1 0 2 1,growx");

        JLabel lblVrf = new JLabel("VRF:");
        add(lblVrf, "cell 0 1,alignx trailing");

        txtVrf = new JTextField();
        txtVrf.setEditable(false);
        add(txtVrf, "cell 1 1 2 1,growx");

        JLabel lblHubMasterController = new JLabel("Hub MC:");
        add(lblHubMasterController, "cell 0 2");
        // This table shows a single row, filled through the single-result overload of
        // setDeviceResults.
        hubMasterControllerModel = new DeviceResultsTableModel();
        hubMasterControllerTable = createDeviceResultsTable(hubMasterControllerModel);
        final JScrollPane hubMasterControllerPane = new JScrollPane(hubMasterControllerTable);
        add(hubMasterControllerPane, "cell 1 2 2 1,grow");

        JLabel lblHubBorderRouters = new JLabel("Hub BR:");
        add(lblHubBorderRouters, "cell 0 3");
        // Border routers come as a list, so this table can hold any number of rows, including
        // none.
        hubBorderRoutersModel = new DeviceResultsTableModel();
        hubBorderRoutersTable = createDeviceResultsTable(hubBorderRoutersModel);
        final JScrollPane hubBorderRoutersPane = new JScrollPane(hubBorderRoutersTable);
        add(hubBorderRoutersPane, "cell 1 3 2 1,grow");

        JLabel lblBranchBorderRouters = new JLabel("Branch:");
        add(lblBranchBorderRouters, "cell 0 4");
        branchRoutersModel = new DeviceResultsTableModel();
        branchRoutersTable = createDeviceResultsTable(branchRoutersModel);
        final JScrollPane branchRoutersPane = new JScrollPane(branchRoutersTable);
        add(branchRoutersPane, "cell 1 4 2 1,grow");

        // Opens the combined log of every failed router, not just the one a user clicked.
        btnViewErrorDetails = new JButton("View Full Log");
        btnViewErrorDetails.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFullErrorLog();
            }
        });
        add(btnViewErrorDetails, "cell 2 5");
    }

    /**
     * Builds the log in the same order as the tables: master controller, then hub border routers,
     * then branch routers. When the overall result succeeded, only a one-line message is shown.
     */
    private void showFullErrorLog() {
        StringBuilder errorString = new StringBuilder();
        //if there was an error, find it and display it
        if (!results.isSuccessful()) {
            PfrWizardResults.RouterResults hubMasterControllerResults = results.getHubMasterControllerResults();
            // Each router is checked on its own flag, so routers that succeeded add nothing to the
            // log even when the overall result failed.
            if (!hubMasterControllerResults.isSuccessful()) {
                addResultsToString(hubMasterControllerResults, errorString);
            }
            List<PfrWizardResults.RouterResults> hubBorderRouterResults = results.getHubBorderRouterResults();
            for (PfrWizardResults.RouterResults routerResults : hubBorderRouterResults) {
                if (!routerResults.isSuccessful()) {
                    addResultsToString(routerResults, errorString);
                }
            }
            List<PfrWizardResults.RouterResults> branchRouterResults = results.getBranchRouterResults();
            for (PfrWizardResults.RouterResults routerResults : branchRouterResults) {
                if (!routerResults.isSuccessful()) {
                    addResultsToString(routerResults, errorString);
                }
            }
        } else {
            errorString.append("No errors in sending the CLI");
        }
        // The dialog is owned by the window that contains this panel.
        SdfUiUtils.showModalTextDialog(SwingUtilities.getWindowAncestor(this), "CLI Log", errorString.toString());
    }

    /**
     * Appends the device name, then the command description and the message of each failed inner
     * step, each on its own line, then a blank line; successful steps are skipped. Example: device
     * R1 with one failed step out of three gives "R1", that step's description, its message and an
     * empty line.
     */
    private void addResultsToString(PfrWizardResults.RouterResults results, StringBuilder stringBuilder) {
        stringBuilder.append(results.getDeviceName()).append(System.getProperty("line.separator"));
        List<PfrWizardResults.RouterResults.RouterResultsDetails> innerResults = results.getInnerResults();
        for (PfrWizardResults.RouterResults.RouterResultsDetails routerResultsDetails : innerResults) {
            if (!routerResultsDetails.isSuccessful()) {
                // The split literals concatenate to the same line.separator key used on the other
                // lines.
                stringBuilder.append(routerResultsDetails.getCommandDescription()).append(System.getProperty("line" +
                    ".separator")).append(routerResultsDetails.getMessage()).append(System.getProperty("line" + "" +
                    ".separator"));
            }
        }
        stringBuilder.append(System.getProperty("line.separator"));
    }

    /**
     * The listener gets both the table and its model so that a clicked row can be mapped back to
     * its RouterResults.
     */
    private JTable createDeviceResultsTable(DeviceResultsTableModel model) {
        //create the table
        JTable table = new JideTable(model);
        table.addMouseListener(new TableMouseListener(table, model));
        // Rows cannot be selected and the grid is hidden; the only interaction is a click on a
        // description cell.
        table.setRowSelectionAllowed(false);
        table.setShowGrid(false);
        //setup the column widths
        TableColumn statusColumn = table.getColumnModel().getColumn(1);
        statusColumn.setCellRenderer(new IconRenderer());
        statusColumn.setPreferredWidth(50);
        statusColumn.setMinWidth(50);
        TableColumn descriptionColumn = table.getColumnModel().getColumn(2);
        descriptionColumn.setPreferredWidth(160);
        descriptionColumn.setMinWidth(70);
        return table;
    }


    /**
     * This table model corresponds to a single table showing the details of the apply results for a single device (or
     * several equivalent devices, in the case of Border Routers).
     */
    private static class DeviceResultsTableModel extends AbstractTableModel {

        /**
         * Rows in display order; each setDeviceResults call replaces all of them.
         */
        private final List<PfrWizardResults.RouterResults> data = new ArrayList<PfrWizardResults.RouterResults>();
        private static final String[] columnNames = {"Device", "Status", "Description"};
        /**
         * These indices follow the order of columnNames and are used by getValueAt and by
         * TableMouseListener.
         */
        public static final int DEVICE_COL = 0;
        public static final int STATUS_COL = 1;
        public static final int DESCRIPTION_COL = 2;

        public DeviceResultsTableModel() {
        }

        /**
         * Replaces the rows with exactly one result and fires a full data change so the table
         * repaints.
         */
        public void setDeviceResults(PfrWizardResults.RouterResults deviceResults) {
            data.clear();
            data.add(deviceResults);
            fireTableDataChanged();
        }

        /**
         * Replaces the rows with the given list's elements; an empty list leaves an empty table.
         */
        public void setDeviceResults(List<PfrWizardResults.RouterResults> deviceResults) {
            data.clear();
            data.addAll(deviceResults);
            fireTableDataChanged();
        }

        /**
         * Returns null for an out-of-range index instead of throwing.
         */
        public PfrWizardResults.RouterResults getRouterResults(int index) {
            if (index >= 0 && index < data.size()) {
                return data.get(index);
            } else {
                return null;
            }
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(final int col) {
            // Returns null for any column outside the three names.
            if (col >= 0 && col < columnNames.length) {
                return columnNames[col];
            } else {
                return null;
            }
        }

        @Override
        public Object getValueAt(final int row, final int col) {
            switch (col) {
                case DEVICE_COL:
                    return data.get(row).getDeviceName();
                case STATUS_COL:
                    // The status cell holds the succeeded or failed icon, which IconRenderer
                    // draws.
                    return data.get(row).isSuccessful() ? SelectFeaturePage.EnableStatus.SUCCEEDED.getIcon() :
                        SelectFeaturePage.EnableStatus.FAILED.getIcon();
                case DESCRIPTION_COL:
                    // Failed rows invite a click, which TableMouseListener answers with that
                    // router's log.
                    return data.get(row).isSuccessful() ? "Successful!" : "Click for details...";
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Every cell is read-only.
            return false;
        }
    }

    /**
     * Show the status as an icon
     */
    class IconRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
                                                       final int column) {

            // Non-null values are drawn by the table's default Icon renderer; a null value shows a
            // centered "N/A" label.
            if (value != null) {
                return table.getDefaultRenderer(Icon.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            return new JLabel("N/A", SwingConstants.CENTER);
        }
    }


    /**
     * Shows the CLI log of a failed device when its description cell is clicked.
     */
    class TableMouseListener implements MouseListener {

        private final JTable table;
        private final DeviceResultsTableModel tableModel;

        TableMouseListener(JTable table, DeviceResultsTableModel tableModel) {
            this.table = table;
            this.tableModel = tableModel;
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            // Get the coordinates of the mouse click
            int row = table.rowAtPoint(e.getPoint());
            // rowAtPoint and columnAtPoint return -1 when the point is outside any cell; the check
            // below returns early in that case.
            int column = table.columnAtPoint(e.getPoint());
            // Return if not clicked on a table cell
            if (row >= table.getRowCount() || row < 0 || column >= table.getColumnCount() || column < 0) {
                return;
            }
            // Model column 2 is DESCRIPTION_COL; clicks on successful rows show nothing.
            if (table.convertColumnIndexToModel(column) == DeviceResultsTableModel.DESCRIPTION_COL) {
                // The row is passed as the model index; the bounds check above keeps it below
                // getRowCount, so this lookup finds a result.
                PfrWizardResults.RouterResults routerResults = tableModel.getRouterResults(row);
                if (!routerResults.isSuccessful()) {
                    StringBuilder errorBuilder = new StringBuilder();
                    addResultsToString(routerResults, errorBuilder);
                    // Only this router's failed steps appear, in a dialog titled with its device
                    // name.
                    SdfUiUtils.showModalTextDialog(SwingUtilities.getWindowAncestor(ReviewResultsPanel.this),
                        String.format("CLI Log for %s", routerResults.getDeviceName()), errorBuilder.toString());
                }
            }
        }

        /**
         * Only clicks matter; the remaining listener methods are empty.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // Do nothing
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Do nothing
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // Do nothing
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Do nothing
        }
    }

    /**
     * Setter for the CLI results
     */
    public void setCliResults(PfrWizardResults cliResults) {
        // Kept for showFullErrorLog, which reads it when the button is pressed.
        results = cliResults;
        // The master controller gives one row; border and branch routers each fill their table
        // from a list.
        hubMasterControllerModel.setDeviceResults(results.getHubMasterControllerResults());
        hubBorderRoutersModel.setDeviceResults(results.getHubBorderRouterResults());
        branchRoutersModel.setDeviceResults(results.getBranchRouterResults());
        // The button is usable only when the overall result is unsuccessful.
        btnViewErrorDetails.setEnabled(!results.isSuccessful());
    }

    public void setDomain(String domain) {
        // Fills a read-only field; nothing is read back from it.
        txtDomain.setText(domain);
    }

    public void setVrf(String vrf) {
        txtVrf.setText(vrf);
    }

}

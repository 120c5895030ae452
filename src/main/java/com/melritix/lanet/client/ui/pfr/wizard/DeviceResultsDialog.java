/*
 * A modal dialog that lists the per-command validation results for one device in a three-column
 * table: command, a success or failure icon, and the message. It is built only through
 * showResultDialog. That method works on the event thread, picks the constructor by parent type,
 * sets the size to 420 by 490 and centres the dialog. The dialog superclass builds the banner,
 * content and button panels from the overrides, and the Ok action created there becomes the
 * default action once the window opens.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.wizard.page.SelectFeaturePage;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

public class DeviceResultsDialog extends StandardDialog {

    private final String deviceName;
    private final ResultTableModel resultTableModel;

    /**
     * Assigned inside createButtonPanel during initComponents. It is null before that, which is
     * why it is used only from windowOpened.
     */
    private AbstractAction continueAction;

    private DeviceResultsDialog(String deviceName,
            List<PfrWizardResults.RouterResults.RouterResultsDetails> results, Frame parent) {
        super(parent, "Validation Details", true);
        this.deviceName = deviceName;
        this.resultTableModel = new ResultTableModel(results);
        // initComponents builds the panels through the create methods below. deviceName and the
        // table model must be assigned before this call, or the banner and table would see null.
        super.initComponents();

        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Set when the window opens because only then do the button panel and its action
                // exist. This makes Ok the dialog's default action.
                DeviceResultsDialog.this.setDefaultAction(continueAction);
            }
        });
    }

    /**
     * Same as the Frame constructor, but with a Dialog owner, because the superclass needs the
     * owner's concrete type.
     */
    private DeviceResultsDialog(String deviceName,
            List<PfrWizardResults.RouterResults.RouterResultsDetails> results, Dialog parent) {
        super(parent, "Validation Details", true);
        this.deviceName = deviceName;
        this.resultTableModel = new ResultTableModel(results);
        super.initComponents();

        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                DeviceResultsDialog.this.setDefaultAction(continueAction);
            }
        });
    }

    @Override
    public JComponent createBannerPanel() {
        final JPanel panel = new JPanel(new MigLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 1, 1, 0));

        final JLabel topLabel = new JLabel(String.format("CLI results for %s:", deviceName));
        panel.add(topLabel);

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        final JideTable table = new JideTable(resultTableModel);
        // Column 1 returns Icon values from getValueAt. The table's Icon renderer draws them as
        // images instead of as text.
        table.getColumnModel().getColumn(1).setCellRenderer(table.getDefaultRenderer(Icon.class));
        table.getColumnModel().getColumn(0).setMinWidth(40);
        table.getColumnModel().getColumn(1).setMinWidth(45);
        table.getColumnModel().getColumn(2).setMinWidth(70);
        table.getTableHeader().setReorderingAllowed(false);
        table.setShowGrid(false);
        table.setRowSelectionAllowed(true);
        table.setColumnAutoResizable(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Runs after the minimum widths are set, so columns are sized to their content but never
        // narrower than 40, 45 and 70.
        TableUtils.autoResizeAllColumns(table);

        final JScrollPane pane = new JScrollPane(table);
        // Matching the viewport colour makes the empty area below the rows look like part of the
        // table.
        pane.getViewport().setBackground(table.getBackground());
        return pane;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final JButton jButton = new JButton("Ok");
        // setAction replaces the button's text and listener, and the same expression stores the
        // action in continueAction for the window listener.
        jButton.setAction(continueAction = new AbstractAction("Ok") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                DeviceResultsDialog.this.dispose();
            }
        });
        panel.addButton(jButton, "ALTERNATIVE");

        return panel;
    }

    private class ResultTableModel extends AbstractTableModel {

        private List<PfrWizardResults.RouterResults.RouterResultsDetails> results = new ArrayList<>();

        ResultTableModel(List<PfrWizardResults.RouterResults.RouterResultsDetails> results) {
            // The rows are copied into the model's own list, so later changes to the caller's list
            // do not change the table. A null argument throws here.
            this.results.addAll(results);
        }

        @Override
        public int getRowCount() {
            return results.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return "Command";
                case 1:
                    return "Status";
                case 2:
                    return "Description";
                default:
                    // Only three columns exist, so any other index gets no name.
                    return null;
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            PfrWizardResults.RouterResults.RouterResultsDetails routerResultsDetails = results.get(row);
            switch (col) {
                case 0:
                    return routerResultsDetails.getCommandDescription();
                case 1:
                    // Success and failure map to the two status icons shared with the feature
                    // selection page.
                    return routerResultsDetails.isSuccessful() ? SelectFeaturePage.EnableStatus.SUCCEEDED.getIcon() : SelectFeaturePage.EnableStatus.FAILED.getIcon();
                case 2:
                    return routerResultsDetails.getMessage();
                default:
                    return null;
            }
        }

    }

    /**
     * Can be called from any thread. It queues the work with invokeLater and returns at once,
     * without waiting for the dialog to close.
     */
    public static void showResultDialog(String deviceName,
            List<PfrWizardResults.RouterResults.RouterResultsDetails> results, Window parent) {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                DeviceResultsDialog dialog;

                // JDialog and JFrame parents match these checks through their AWT superclasses.
                // Any other window or a null parent gives an ownerless dialog.
                if (parent instanceof Dialog) {
                    dialog = new DeviceResultsDialog(deviceName, results, (Dialog) parent);
                } else if (parent instanceof Frame) {
                    dialog = new DeviceResultsDialog(deviceName, results, (Frame) parent);
                } else {
                    dialog = new DeviceResultsDialog(deviceName, results, (Frame) null);
                }

                dialog.setSize(new Dimension(420, 490));
                UiUtils.centerWindow(dialog);
                // Because the dialog is modal, this call blocks inside the queued task until the
                // user closes it.
                dialog.setVisible(true);
            }
        });
    }

}

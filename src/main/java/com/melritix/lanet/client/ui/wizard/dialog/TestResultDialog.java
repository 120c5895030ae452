/*
 * Shows a modal "Validation Details" dialog that lists tests with a status icon and status name
 * for each one. showResultDlg picks the constructor that matches the parent window type. Each
 * constructor stores the table model and the Continue flag before calling initComponents, which
 * builds the banner, content and button panels through the create methods below. A window listener
 * then makes the Continue action the default and focuses its button once the dialog opens.
 */
package com.melritix.lanet.client.ui.wizard.dialog;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tests.Test;
import com.melritix.lanet.commons.core.tests.TestStatus;
import com.melritix.lanet.server.core.tests.Tests;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

public class TestResultDialog extends StandardDialog {
    /**
     * Set from the negated critical flag and read by createButtonPanel, so it must be assigned
     * before initComponents runs.
     */
    private final boolean canContinue;

    private final ResultTableModel resultTableModel;

    private JButton continueButton;

    private TestResultDialog(Map<Test, TestStatus> statusMap,
                             boolean critical,
                             Frame parent) {
        super(parent, "Validation Details", true);

        // The model and canContinue are assigned before initComponents because createContentPanel
        // and createButtonPanel read them during that call.
        resultTableModel = new ResultTableModel(statusMap);

        canContinue = !critical;

        super.initComponents();

        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // continueAction and continueButton are assigned in createButtonPanel during
                // initComponents, so both are already set when the window first opens.
                setDefaultAction(continueAction);
                continueButton.requestFocus();
            }
        });
    }

    private TestResultDialog(Map<Test, TestStatus> statusMap,
                             boolean critical,
                             Dialog parent) {
        super(parent, "Validation Details", true);

        resultTableModel = new ResultTableModel(statusMap);

        canContinue = !critical;

        initComponents();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                setDefaultAction(continueAction);
                continueButton.requestFocus();
            }
        });
    }

    public JComponent createBannerPanel() {
        JPanel panel = new JPanel(new MigLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 1, 1, 0));
        panel.add(new JLabel("Validation results for the current device:"));
        return panel;
    }

    public JComponent createContentPanel() {
        JideTable table = new JideTable(resultTableModel);
        // Column 1 holds Icon values from TestStatus.getIcon(), so it uses the Icon renderer to
        // draw the image rather than its text.
        table.getColumnModel().getColumn(1).setCellRenderer(
                table.getDefaultRenderer(Icon.class));
        table.getColumnModel().getColumn(0).setMinWidth(40);
        table.getColumnModel().getColumn(1).setMinWidth(45);
        table.getColumnModel().getColumn(2).setMinWidth(70);
        table.getTableHeader().setReorderingAllowed(false);
        table.setShowGrid(false);
        table.setRowSelectionAllowed(true);
        table.setColumnAutoResizable(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Runs after the minimum widths are set, so the columns fit their content but never shrink
        // below 40, 45 and 70 pixels.
        TableUtils.autoResizeAllColumns(table);
        JScrollPane pane = new JScrollPane(table);
        // Matching the viewport colour to the table keeps the empty area below the last row from
        // showing a different background.
        pane.getViewport().setBackground(table.getBackground());
        return pane;
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        continueButton = new JButton("Continue");
        // setAction also sets the button text from the action name, and it stores the action in
        // the field that the windowOpened handler reads.
        continueButton.setAction(continueAction = new AbstractAction("Continue") {
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });
        // Called after setAction because setAction copies the action's enabled state onto the
        // button.
        continueButton.setEnabled(canContinue);
        panel.addButton(continueButton, "ALTERNATIVE");
        return panel;
    }

    private AbstractAction continueAction;

    /**
     * Every path passes critical as false, so Continue is always enabled here. setVisible on this
     * modal dialog blocks until Continue disposes it.
     */
    public static void showResultDlg(Map<Test, TestStatus> statusMap, Window parent) {
        ValidationUtils.checkNull(statusMap);
        TestResultDialog testResultsDeialog;
        if (parent instanceof Dialog) {
            testResultsDeialog = new TestResultDialog(statusMap, false,
                    (Dialog) parent);
        } else if (parent instanceof Frame) {
            testResultsDeialog = new TestResultDialog(statusMap, false,
                    (Frame) parent);
        } else {
            // Casting null to Frame picks the Frame constructor, so a non-Dialog, non-Frame or
            // null parent gives an ownerless dialog.
            testResultsDeialog = new TestResultDialog(statusMap, false, (Frame) null);
        }
        // The dialog has a fixed 420 by 490 size and cannot be resized, and it is centred before
        // it is shown.
        testResultsDeialog.setSize(new Dimension(420, 490));
        testResultsDeialog.setResizable(false);
        UiUtils.centerWindow(testResultsDeialog);
        testResultsDeialog.setVisible(true);
    }

    /**
     * Rows list the tests present in the given map, in the order of the global Tests.getTests()
     * list, while statuses come from the given map.
     */
    private class ResultTableModel extends AbstractTableModel {
        /**
         * Keys are the Test instances returned by Tests.getTest for each caller key's id. Lookups
         * then match the instances from Tests.getTests(). If two caller keys share an id,
         * whichever comes later in the map's iteration order wins.
         */
        private Map<Test, TestStatus> statusMap = new HashMap<>();

        private final List<Test> rows = new ArrayList<>();

        ResultTableModel(Map<Test, TestStatus> statusMap) {
            for (Map.Entry<Test, TestStatus> entry : statusMap.entrySet()) {
                this.statusMap.put(Tests.getTest(entry.getKey().getId()), entry.getValue());
            }
            // Tests are kept only if they appear in Tests.getTests(), and the rows follow that
            // list's order.
            for (Test test : Tests.getTests()) {
                if (this.statusMap.containsKey(test)) {
                    rows.add(test);
                }
            }
        }

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return "Test";
                case 1:
                    return "Status";
                case 2:
                    return "Description";
                default:
                    return null;
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            Test test = rows.get(row);
            // A test mapped to a null status shows no icon and an empty description.
            TestStatus status = statusMap.get(test);
            switch (col) {
                case 0:
                    return test.getName();
                case 1:
                    return status == null ? null : status.getIcon();
                case 2:
                    return status == null ? "" : status.getDisplayName();
                default:
                    return null;
            }
        }
    }

    /**
     * Repaints a single table cell as an image loads, so animated images update in place.
     */
    static class CellImageObserver implements ImageObserver {
        private final JideTable table;
        private final int row;
        private final int col;

        CellImageObserver(JideTable table, int row, int col) {
            this.table = table;
            this.row = row;
            this.col = col;
        }

        public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
            // The repaint is limited to one cell's rectangle and happens only when a new frame or
            // the complete image is available.
            if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
                Rectangle rect = table.getCellRect(row, col, false);
                table.repaint(rect);
            }
            // Returning false ends further updates once the image is complete or aborted. For
            // example, FRAMEBITS alone returns true, so later frames keep arriving.
            return (flags & (ImageObserver.ABORT | ImageObserver.ALLBITS)) == 0;
        }
    }
}

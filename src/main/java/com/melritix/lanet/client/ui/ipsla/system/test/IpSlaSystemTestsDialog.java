/*
 * Shows the IP SLA system tests held by the client's test manager in a sortable table, and lets
 * the user add, edit, copy and remove them through wizards and a remove-status dialog. When the
 * dialog opens, the manager is loaded if it has not been already. Its tests are then copied into a
 * fresh table model, leaving out any test whose devices the current user cannot configure. After
 * each wizard or the remove dialog returns, pushChangesToServer persists pending manager changes
 * under a progress window, reports any returned warnings and rebuilds the table from the manager.
 * Closing stores the window size in client preferences, persists once more and disposes the
 * dialog.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.ipsla.system.test.wizard.CreateIpSlaSystemTestWizard;
import com.melritix.lanet.client.ui.ipsla.system.test.wizard.EditIpSlaSystemTestWizard;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestResources;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaSystemTestsDialog extends javax.swing.JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    /**
     * Passed unchanged to every create and edit wizard, and also required for the Remove button to
     * be enabled.
     */
    private final boolean haveCapabilityAccess;

    /**
     * initComponents must run before init, because init attaches listeners to the buttons and
     * table that initComponents creates. The window listener sends a title-bar close through
     * close(), so the size is saved and changes are persisted before disposal.
     */
    public IpSlaSystemTestsDialog(Frame parent, boolean modal, ClientServices services,
                                  final boolean haveCapabilityAccess) {
        super(parent, modal);
        this.services = services;
        this.haveCapabilityAccess = haveCapabilityAccess;

        initComponents();

        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }

        });

        init();
    }

    private void close() {
        ClientPreferences preferences = services.getClientPreferences();
        // The keys written here are the ones init reads back, with defaults of 500 by 300 when
        // nothing has been stored yet.
        preferences.putWindowPreference("IpSlaSystemTestsDialog", "Width", this.getWidth());
        preferences.putWindowPreference("IpSlaSystemTestsDialog", "Height", this.getHeight());

        final IpSlaSystemTestClientManager manager = services.getIpSlaSystemTestManager();

        // we want to wait for manager.persist to finish - there doesn't seem to be any need to check for success?
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                // Unlike pushChangesToServer, this call does not check needsPersist, and it
                // discards the list of warnings that persist returns.
                manager.persist();
            }
        }, IpSlaSystemTestsDialog.this, "Saving changes to the server...");

        // TODO: maybe we only end up closing the dialog if the save was 100% successful?
        this.dispose();
    }

    /**
     * Called from init and again after every push that saves. Each call builds a new table model
     * and a new sorting wrapper and installs them on the table, which clears the current
     * selection.
     */
    private void initTable() {
        final IpSlaSystemTestClientManager manager = services.getIpSlaSystemTestManager();

        // if the manager haven't been initialized - we load the tests..
        if (!manager.isLoaded()) {
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    manager.load();
                }
            }, IpSlaSystemTestsDialog.this, "Loading IP SLA system tests...");
        }

        // we don't want the tests table itself to be a reference to the actual
        // manager data
        List<IpSlaSystemTest> tests = new ArrayList<>(manager.getTests());

        // tests the user is not allowed to edit are hidden, and a warning is shown
        boolean hasRestrictedTests = false;
        // Removing through the iterator filters the copy in place without a
        // ConcurrentModificationException.
        Iterator<IpSlaSystemTest> iterator = tests.iterator();
        while (iterator.hasNext()) {
            IpSlaSystemTest test = iterator.next();
            if (!canEditTest(test)) {
                hasRestrictedTests = true;
                iterator.remove();
            }
        }

        if (hasRestrictedTests) {
            // Because this runs on every rebuild, the warning appears again after each push while
            // restricted tests exist. When called from the constructor, deferring it lets the
            // dialog be shown first.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // should ensure this is displayed after the current modal (this) is visible
                    ClientDialogs.showMultipleUnauthorizedDeviceAccessIpSlaSystemTestWarningDialog(IpSlaSystemTestsDialog.this);
                }
            });
        }

        IpSlaSystemTestsTableModel tableModel = new IpSlaSystemTestsTableModel(tests);

        testsTable.setColumnAutoResizable(true);
        testsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        testsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        testsTable.setPreferredScrollableViewportSize(new Dimension(500, 200));
        testsTable.doLayout();
        testsTable.getTableHeader().setReorderingAllowed(false);

        // add sorting functionality
        SortableTableModel sortableTableModel = new SortableTableModel(tableModel);
        List<ISortableTableModel.SortItem> sortingColumns = new ArrayList<>();
        // findColumn matches against getColumnName, so "Name" resolves to index 0 in the enum
        // order. The flag set to true sorts that column ascending.
        sortingColumns.add(new ISortableTableModel.SortItem(tableModel.findColumn(
                IpSlaSystemTestsTableModel.IpSlaSystemTestTableColumn.NAME.getDisplayName()), true));
        sortableTableModel.setSortingColumns(sortingColumns);

        testsTable.setModel(sortableTableModel);
        TableUtils.autoResizeAllColumns(testsTable);

        // Must follow setModel, because the new model starts with no selection and the buttons
        // need to reflect that.
        setEnabledState();
    }

    private Set<DeviceSerial> getTestDevices(IpSlaSystemTest ipSlaSystemTest) {
        // The keys of the configured-tests map are the device serials the test touches.
        return ipSlaSystemTest.getConfiguredTests().keySet();
    }

    /**
     * A test is editable only if the user has configure access to every device in that set. Tests
     * that fail this check are hidden from the table.
     */
    private boolean canEditTest(IpSlaSystemTest ipSlaSystemTest) {
        UserDeviceAccess userDeviceAccess = services.getCurrentUserManager().getDeviceAccess();

        // first, we need to find out all the serial numbers of the devices used in the test
        Set<DeviceSerial> testDevices = getTestDevices(ipSlaSystemTest);

        // if the user has access for ALL the devices involved in the test...then they can edit it...
        return userDeviceAccess.hasConfigureAccessForAll(testDevices);
    }

    /**
     * Assumes at least one row is selected, since get(0) on an empty list throws
     * IndexOutOfBoundsException. With several rows selected, the first one in view order is
     * edited. The double-click path reaches this without checking the Edit button's state.
     */
    private void editSelectedTest() {
        List<IpSlaSystemTest> systemTests = getSelectedSystemTests();

        // currently we can only edit one test at a time
        final IpSlaSystemTest systemTest = systemTests.get(0);

        EditIpSlaSystemTestWizard wizard = new EditIpSlaSystemTestWizard(this, services, systemTest,
                haveCapabilityAccess);
        UiUtils.centerWindow(wizard);
        wizard.setVisible(true);

        // i think its a better experience to push changes directly to the server
        // after each interaction with the test wizards
        pushChangesToServer(false);
    }

    private void init() {
        this.setTitle("IP SLA System Tests");

        initTable();

        addTestButton.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The add, edit, copy and remove paths all follow the same pattern: show the
                // window, then call pushChangesToServer(false).
                CreateIpSlaSystemTestWizard wizard = new CreateIpSlaSystemTestWizard(IpSlaSystemTestsDialog.this,
                        services, haveCapabilityAccess);
                UiUtils.centerWindow(wizard);
                wizard.setVisible(true);

                pushChangesToServer(false);
            }

        });

        editTestButton.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedTest();
            }

        });

        removeTestButton.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                List<IpSlaSystemTest> systemTests = getSelectedSystemTests();

                // Receives every selected test, in view order.
                IpSlaSystemTestRemoveStatusDialog dialog = new IpSlaSystemTestRemoveStatusDialog(
                        IpSlaSystemTestsDialog.this, systemTests, services);
                dialog.pack();
                // The minimum size is set after pack so the packed size is computed first. The
                // dialog can still grow past 400 by 300 but not shrink below it.
                dialog.setMinimumSize(new Dimension(400, 300));
                dialog.invalidate();

                // Any exception from showing the dialog or from pushing is only logged. The inner
                // finally disposes the dialog even if setVisible throws.
                try {
                    UiUtils.centerWindow(dialog);
                    try {
                        dialog.setVisible(true);
                    } finally {
                        dialog.dispose();
                    }

                    pushChangesToServer(false);
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                }
            }

        });

        copyTestButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Copy is enabled only with exactly one row selected, so get(0) is the single
                // selection.
                IpSlaSystemTest systemTest = getSelectedSystemTests().get(0);

                // We need to create a new name
                int num = 2;
                final IpSlaSystemTestClientManager manager = services.getIpSlaSystemTestManager();
                while (manager.hasName(systemTest.getName() + num)) {
                    num++;
                }

                // The copy carries over the name, type, topology, direction, end points, enabled
                // test types, generic settings, VRF and schedule. The last three arguments are
                // passed as null. The copy is handed to the create wizard rather than added to the
                // manager here.
                IpSlaSystemTest systemTestCopy = IpSlaSystemTestImpl.newInstance(systemTest.getName() + num,
                        systemTest.getType(), systemTest.getTopologyType(), systemTest.getDirection(),
                        systemTest.getHubEndPoints(), systemTest.getSpokeEndPoints(),
                        systemTest.getEnabledTestTypesSet(), systemTest.getGenericTestSettings(),
                        systemTest.getGenericVrf(), systemTest.getGenericSchedule(), null, null, null);

                CreateIpSlaSystemTestWizard wizard = new CreateIpSlaSystemTestWizard(IpSlaSystemTestsDialog.this,
                        systemTestCopy, services, haveCapabilityAccess);
                UiUtils.centerWindow(wizard);
                wizard.setVisible(true);

                pushChangesToServer(false);
            }

        });

        helpButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                SdfHelpUtil.getInstance().showHelp("");
            }
        });
        closeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }

        });

        testsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while a drag selection is still changing, so button
                // states update once per finished selection.
                if (!e.getValueIsAdjusting()) {
                    setEnabledState();
                }
            }

        });

        testsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click edits regardless of whether the Edit button is enabled.
                if (e.getClickCount() == 2) {
                    editSelectedTest();
                }
            }

        });

        SdfUiUtils.setEscAsCloseAction(this);
        // pack sizes the dialog to its components, then setSize replaces that with the stored or
        // default size.
        pack();

        ClientPreferences preferences = services.getClientPreferences();
        int width = preferences.getWindowPreference("IpSlaSystemTestsDialog", "Width", 500);
        int height = preferences.getWindowPreference("IpSlaSystemTestsDialog", "Height", 300);

        setSize(width, height);
        UiUtils.centerWindow(this);
    }

    /**
     * force skips the needsPersist check, and every caller in this file passes false. If the
     * progress-window call throws, exceptions stays null: the failure goes only to the log, and
     * the table is still rebuilt. The table is rebuilt only when a save is attempted.
     */
    private void pushChangesToServer(boolean force) {
        final IpSlaSystemTestClientManager manager = services.getIpSlaSystemTestManager();
        if (force || manager.needsPersist()) {
            Callable<List<Throwable>> callable = new Callable<List<Throwable>>() {
                @Override
                public List<Throwable> call() throws Exception {
                    // persist returns a list of warnings created while trying to persist..
                    return manager.persist();
                }
            };
            List<Throwable> exceptions = null;
            try {
                // The returned list holds the warnings that manager.persist produced while saving.
                exceptions = UiUtils.runWithProgressWindow(callable, this, "Saving changes to the server...");
            } catch (Exception ex) {
                LOGGER.error("A problem occurred while pushing IP SLA system test changes to the server.", ex);
            }

            if (exceptions != null && !exceptions.isEmpty()) {
                for (Throwable t : exceptions) {
                    // log the full stack trace of each problem
                    LOGGER.error("", t);
                }

                // A single warning is shown as a plain message. Two or more are listed one per
                // item in an HTML bulleted list, each reduced to its root-cause message.
                if (exceptions.size() == 1) {
                    SdfUiUtils.showMessage(this, "Warning",
                            IpSlaSystemTestUiUtils.getExceptionRootCauseMessage(exceptions.get(0)),
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    // we need to display multiple exception messages in the dialog
                    StringBuilder message = new StringBuilder();
                    message.append("<HTML><HEAD></HEAD><BODY>");
                    message.append("The following problems occured while saving changes ").append("to the server:")
                            .append(IpSlaSystemTestResources.HTML_LINE_BREAK).append("<UL>");
                    for (Throwable t : exceptions) {
                        message.append("<li>");
                        message.append(IpSlaSystemTestUiUtils.getExceptionRootCauseMessage(t));
                        message.append("</li>");
                    }
                    message.append("</UL></BODY></HTML>");
                    IpSlaSystemTestUiUtils.showModalHtmlTextDialog(this, "Warnings", message.toString());
                }
            }

            // Reloads the table from the manager's current tests so that additions, edits and
            // removals are shown, and re-applies the device-access filter.
            initTable();
        }
    }

    /**
     * Called whenever the selection settles and after each table rebuild. The Add button is never
     * disabled here.
     */
    private void setEnabledState() {
        int[] selectedItems = testsTable.getSelectedRows();
        // we want the edit button enabled if we have one (and only one) test
        // selected
        editTestButton.setEnabled(selectedItems.length == 1);

        // remove
        // the remove button can only be enabled if the user selects one or more
        // system tests. also the user should have capability access so that he
        // can perform the remove operation.
        removeTestButton.setEnabled(selectedItems.length >= 1 && haveCapabilityAccess);

        // copy
        copyTestButton.setEnabled(selectedItems.length == 1);
    }

    /**
     * getSelectedRows returns view indices, which differ from model indices once the table is
     * sorted. For example, view row 0 may be model row 5 after sorting by name. Returns an empty
     * list when nothing is selected.
     */
    private List<IpSlaSystemTest> getSelectedSystemTests() {
        int[] selectedItems = testsTable.getSelectedRows();

        List<IpSlaSystemTest> tests = new ArrayList<>();
        for (int selectedItem : selectedItems) {
            // convert from view coordinates to model coordinates
            SortableTableModel sortableTableModel = (SortableTableModel) testsTable.getModel();
            // getActualRowAt maps a view row back to the row index in the wrapped model.
            int actualSelectedItem = sortableTableModel.getActualRowAt(selectedItem);

            tests.add(((IpSlaSystemTestsTableModel) sortableTableModel.getActualModel()).getRowValue(actualSelectedItem));
        }

        return tests;
    }

    /**
     * Places the toolbar in grid row 0, the table in row 1 (taking all spare space through its
     * weights) and the Help/Close panel in row 2.
     */
    private void initComponents() {
        topToolbar = new javax.swing.JToolBar();
        addTestButton = new javax.swing.JButton();
        removeTestButton = new javax.swing.JButton();
        editTestButton = new javax.swing.JButton();
        copyTestButton = new javax.swing.JButton();
        mainPanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        testsTable = new com.jidesoft.grid.SortableTable();
        bottomButtonPanel = new javax.swing.JPanel();
        helpButton = new javax.swing.JButton();
        buttonSpacerPanel = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("IP SLA System Tests");
        setMinimumSize(new java.awt.Dimension(400, 141));
        getContentPane().setLayout(new java.awt.GridBagLayout());

        topToolbar.setFloatable(false);
        topToolbar.setRollover(true);
        topToolbar.setOpaque(false);

        addTestButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_add.png"));
        addTestButton.setText("Add Test");
        addTestButton.setFocusable(false);
        topToolbar.add(addTestButton);

        removeTestButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_remove.png"));
        removeTestButton.setText("Remove Test");
        removeTestButton.setFocusable(false);
        topToolbar.add(removeTestButton);

        editTestButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_edit.png"));
        editTestButton.setText("Edit Test");
        editTestButton.setFocusable(false);
        topToolbar.add(editTestButton);

        copyTestButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/generic_copy.png"));
        copyTestButton.setText("Copy Test");
        copyTestButton.setFocusable(false);
        topToolbar.add(copyTestButton);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 4, 8);
        getContentPane().add(topToolbar, gridBagConstraints);

        mainPanel.setLayout(new java.awt.BorderLayout());

        // This placeholder model with three empty rows is replaced by the sortable model that
        // initTable installs.
        testsTable.setModel(
                new javax.swing.table.DefaultTableModel(new Object[][]{{null, null, null}, {null, null, null},
                        {null, null, null}}, new String[]{"Name", "Type", "Description"}) {
                    Class[] types = new Class[]{String.class, Object.class, String.class};
                    boolean[] canEdit = new boolean[]{false, false, false};

                    public Class getColumnClass(int columnIndex) {
                        return types[columnIndex];
                    }

                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return canEdit[columnIndex];
                    }
                });
        tableScrollPane.setViewportView(testsTable);

        mainPanel.add(tableScrollPane, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 8);
        getContentPane().add(mainPanel, gridBagConstraints);

        bottomButtonPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
        bottomButtonPanel.setLayout(new javax.swing.BoxLayout(bottomButtonPanel, javax.swing.BoxLayout.LINE_AXIS));

        helpButton.setText("Help");
        helpButton.setMinimumSize(closeButton.getMinimumSize());
        bottomButtonPanel.add(helpButton);

        // Sits between Help and Close so that, in the horizontal box layout, the two buttons are
        // pushed toward opposite ends.
        buttonSpacerPanel.setPreferredSize(new java.awt.Dimension(226, 0));

        javax.swing.GroupLayout buttonSpacerPanelLayout = new javax.swing.GroupLayout(buttonSpacerPanel);
        buttonSpacerPanel.setLayout(buttonSpacerPanelLayout);
        buttonSpacerPanelLayout.setHorizontalGroup(
                buttonSpacerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGap(0, 303, Short.MAX_VALUE)
        );
        buttonSpacerPanelLayout.setVerticalGroup(
                buttonSpacerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGap(0, 23, Short.MAX_VALUE)
        );

        bottomButtonPanel.add(buttonSpacerPanel);

        closeButton.setText("Close");
        bottomButtonPanel.add(closeButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(bottomButtonPanel, gridBagConstraints);

        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                IpSlaSystemTestsDialog dialog = new IpSlaSystemTestsDialog(new javax.swing.JFrame(), true, null, true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                try {
                    dialog.setVisible(true);
                } finally {
                    dialog.dispose();
                }
            }
        });
    }

    // Variables declaration - do not modify
    private javax.swing.JButton addTestButton;
    private javax.swing.JPanel bottomButtonPanel;
    private javax.swing.JPanel buttonSpacerPanel;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton copyTestButton;
    private javax.swing.JButton editTestButton;
    private javax.swing.JButton helpButton;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JButton removeTestButton;
    private javax.swing.JScrollPane tableScrollPane;
    private com.jidesoft.grid.SortableTable testsTable;
    private javax.swing.JToolBar topToolbar;

    // End of variables declaration

    private static class IpSlaSystemTestsTableModel extends AbstractTableModel {

        /**
         * The declaration order sets the column order, because every column lookup indexes
         * values() by column number.
         */
        private enum IpSlaSystemTestTableColumn implements Labeled {
            NAME("Name"),
            TYPE("Type"),
            DESCRIPTION("Description");

            private final String displayName;

            IpSlaSystemTestTableColumn(String displayName) {
                this.displayName = displayName;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        }

        /**
         * setTestsList replaces this reference with a new list instead of changing the list in
         * place.
         */
        private volatile List<IpSlaSystemTest> tests = new ArrayList<>();

        public IpSlaSystemTestsTableModel() {
        }

        /**
         * Copies the given elements into the model's own list, so later changes to the caller's
         * list do not alter the rows.
         */
        public IpSlaSystemTestsTableModel(List<IpSlaSystemTest> tests) {
            ValidationUtils.checkNull(tests);
            this.tests.addAll(tests);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public int getRowCount() {
            return tests.size();
        }

        @Override
        public int getColumnCount() {
            return IpSlaSystemTestTableColumn.values().length;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Every column reports String, which matches getValueAt: the name, the type's display
            // name and the built description are all strings.
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return IpSlaSystemTestTableColumn.values()[column].getDisplayName();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            IpSlaSystemTest test = getRowValue(rowIndex);

            // The column index picks the enum constant, so index 2 yields DESCRIPTION.
            switch (IpSlaSystemTestTableColumn.values()[columnIndex]) {
                case NAME:
                    return test.getName();
                case TYPE:
                    return test.getType().getDisplayName();
                case DESCRIPTION:
                    return getTestDescription(test);
            }

            // Reachable only if the enum gains a constant that has no case in the switch above.
            throw new UnsupportedOperationException(IpSlaSystemTestTableColumn.values()[columnIndex]
                    + " is not a currently supported column");
        }

        /**
         * For a hub-and-spoke test with one hub and four spokes, this gives "<topology>,
         * <direction>; 4 spoke end points". With two hubs, "2 hub end points; " is inserted before
         * the spoke count. For a mesh test, only the hub end-point list is counted. Any other
         * topology throws while the cell is being rendered.
         */
        private String getTestDescription(IpSlaSystemTest test) {
            StringBuilder description = new StringBuilder();

            description.append(test.getTopologyType().getDisplayName()).append(", ")
                    .append(test.getDirection().getDisplayName()).append("; ");
            switch (test.getTopologyType()) {
                case HUB_AND_SPOKE:
                    if (test.getHubEndPoints().size() > 1) {
                        description.append(test.getHubEndPoints().size()).append(" hub end points; ");
                    }
                    description.append(test.getSpokeEndPoints().size()).append(" spoke end points");
                    break;
                case MESH:
                    description.append(test.getHubEndPoints().size()).append(" end points");
                    break;
                default:
                    throw new UnsupportedOperationException(test.getTopologyType()
                            + " is not a currently supported topology type");
            }

            return description.toString();
        }

        public IpSlaSystemTest getRowValue(int rowIndex) {
            return tests.get(rowIndex);
        }

        /**
         * Builds a fresh copy, swaps the reference, then fires a data-changed event so attached
         * views reload all rows.
         */
        public void setTestsList(List<IpSlaSystemTest> tests) {
            ValidationUtils.checkNull(tests);
            List<IpSlaSystemTest> copy = new ArrayList<>();
            copy.addAll(tests);
            this.tests = copy;
            this.fireTableDataChanged();
        }
    }
}

/*
 * Shows the VSOM servers in a sortable table with buttons to add, remove, edit and refresh them,
 * and keeps the table in step with the VSOM service. The constructor loads the current server list
 * once, then registers a listener with the async service that replaces the whole table contents
 * whenever a newer mapping event arrives. Table selection decides which buttons are enabled and
 * which server the Edit button opens, while Remove and Refresh Selected read the selected rows at
 * click time. close must be called when the panel goes away so the listener is removed and the
 * table cleaned up.
 */
package com.melritix.lanet.client.ui.menu.vsom;

import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.vsom.ui.VsomServerAddDialog;
import com.melritix.lanet.client.ui.menu.vsom.ui.VsomServerEditDialog;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.commons.core.vsom.VsomServerMappingEvent;
import com.melritix.lanet.commons.core.vsom.VsomServerMappingListener;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsomServerPanel extends JPanel implements ModelSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;
    private final VsomServerTableModel tableModel;
    private final VsomServerTable table;
    private final JScrollPane scrollPane;

    private JPanel buttonPanel;

    private Window parentWindow;

    private VsomServerMappingListener vsomUpdateListener;

    private JButton editButton;

    private JButton refreshServer;

    private JButton refreshAll;

    /**
     * Server at the lowest selected row, kept for the Edit dialog; it is not cleared when the
     * selection empties, but Edit is disabled then.
     */
    private VsomServer firstSelectedServer;

    private JButton removeButton;

    public VsomServerPanel(final Window parent, ClientServices clientServices) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(clientServices);

        parentWindow = parent;
        this.clientServices = clientServices;

        JideSwingUtilities.setOpaqueRecursively(this, false);

        setBackground(Color.white);

        tableModel = new VsomServerTableModel();

        table = new VsomServerTable(parent, tableModel, clientServices);

        // Adjust colors to match the background...
        table.setBackground(Color.white);

        final ListSelectionModel selectionModel = table.getSelectionModel();

        selectionModel.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                // Any non-empty selection enables Edit, even several rows; Edit then opens the row
                // with the lowest index.
                boolean selectionValid = (lsm.isSelectionEmpty() == false);
                editButton.setEnabled(selectionValid);
                refreshServer.setEnabled(selectionValid);
                removeButton.setEnabled(selectionValid);

                // The minimum index is -1 when nothing is selected, so the last chosen server
                // stays in firstSelectedServer.
                int minSelectionIndex = lsm.getMinSelectionIndex();
                if (minSelectionIndex >= 0) {
                    firstSelectedServer = tableModel.getValueAt(minSelectionIndex);
                }
            };
        });

        // Initial snapshot only; later changes reach the table through the mapping listener
        // registered at the end of the constructor.
        List<VsomServer> servers = clientServices.getVsomService().getServers();

        tableModel.setData(servers);
        // setData only swaps the list inside the model, so the change event must be fired for the
        // table to redraw.
        tableModel.fireTableDataChanged();

        // A single growing column: cell 0 0 holds the scrolled table and cell 0 1 the button row.
        setLayout(new MigLayout("", "[grow]", "[grow]"));

        buttonPanel = createButtonPanel();

        // Wrap the table in a scroll pane...
        scrollPane = new JScrollPane(table);
        add(scrollPane, "grow, cell 0 0");

        add(buttonPanel, "growx, cell 0 1");

        // Each event carries the full server list, so an accepted event replaces the table
        // contents rather than patching rows.
        vsomUpdateListener = new VsomServerMappingListener() {
            /**
             * Required to guarantee updates are not delivered out of order
             */
            private long lastUpdate = 0;

            @Override
            public void mappingUpdated(VsomServerMappingEvent event) {
                // Strictly greater: after applying an event stamped 200, later events stamped 150
                // or 200 are dropped and the table keeps the 200 data.
                if (event.getTimestamp() > lastUpdate) {
                    tableModel.setData(event.getServers());
                    tableModel.fireTableDataChanged();
                    lastUpdate = event.getTimestamp();
                }
            }
        };

        // Paired with removeServerListener in close; both calls pass null as the second argument.
        this.clientServices.getVsomServiceAsync().addServerListener(vsomUpdateListener, null);
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();

        // Use a J panel to wrap the standard buttons
        buttonPanel.setLayout(new MigLayout("", "grow"));

        JPanel standardButtons = new JPanel();
        standardButtons.setLayout(new MigLayout());

        // Use a J panel to wrap the refresh buttons
        JPanel refreshButtons = new JPanel();
        refreshButtons.setLayout(new MigLayout());

        JButton addButton = new JButton(new ActionBean().setName("Add")
                .setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // The panel does not add a row itself; the table changes only when the
                        // mapping listener delivers a new list.
                        VsomServerAddDialog vsomServerAddDialog = new VsomServerAddDialog(parentWindow, clientServices);
                        vsomServerAddDialog.setVisible(true);
                    }
                }));
        standardButtons.add(addButton, "cell 0 0");

        removeButton = new JButton(new ActionBean().setName("Remove")
                .setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        UiUtils.runWithProgressWindow(new Runnable() {
                            @Override
                            public void run() {
                                // Every selected server is read from the model before the first
                                // removal, so a table refresh set off by a removal cannot shift
                                // rows still to be read.
                                int[] selectedRows = table.getSelectedRows();

                                List<VsomServer> servers = new ArrayList<VsomServer>();

                                for (int i = 0; i < selectedRows.length; i++) {
                                    final int selectedRow = selectedRows[i];
                                    VsomServer server = tableModel.getValueAt(selectedRow);
                                    servers.add(server);
                                }
                                
                                for (VsomServer server : servers) {
                                    // One service call per server; the table shows the result only
                                    // when the mapping listener fires.
                                    clientServices.getVsomService().removeVsomServer(server);
                                }
                            }
                        }, parentWindow, "Loading...", false);
                    }

                }));
        removeButton.setEnabled(false);
        standardButtons.add(removeButton, "cell 1 0");

        editButton = new JButton(new ActionBean().setName("Edit")
                .setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // Opens the server remembered by the selection listener, not one read from
                        // the selection at click time.
                        VsomServerEditDialog vsomServerEditDialog = new VsomServerEditDialog(
                                parentWindow, clientServices,
                                firstSelectedServer);
                        vsomServerEditDialog.setVisible(true);
                    }
                }));
        editButton.setEnabled(false);
        standardButtons.add(editButton, "cell 2 0");

        refreshServer = new JButton(new ActionBean().setName(
                "Refresh Selected").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Same row-to-server step as Remove, done before the refresh task starts.
                int[] selectedRows = table.getSelectedRows();

                List<VsomServer> servers = new ArrayList<VsomServer>();

                for (int i = 0; i < selectedRows.length; i++) {
                    final int selectedRow = selectedRows[i];
                    VsomServer server = tableModel.getValueAt(selectedRow);
                    servers.add(server);
                }
                try {
                    // With a non-empty list the task refreshes only these servers.
                    UiUtils.runWithProgressWindow(new CancellableServerRefreshTask(clientServices, servers), parentWindow,
                            "Refreshing Selected Servers...");
                } catch (Exception e) {
                    LOGGER.error("Could not refresh selected servers", e);
                }

            }
        }));
        refreshServer.setEnabled(false);
        refreshButtons.add(refreshServer);

        refreshAll = new JButton(new ActionBean().setName("Refresh All")
                .setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        try {
                            // The one-argument task starts with an empty server list, so it
                            // refreshes every server.
                            UiUtils.runWithProgressWindow(new CancellableServerRefreshTask(clientServices), parentWindow,
                                    "Refreshing All Servers...");
                        } catch (Exception e) {
                            LOGGER.error("Could not refresh selected servers", e);
                        }
                    }

                }));
        // Refresh All needs no selection, so it stays enabled, unlike Remove, Edit and Refresh
        // Selected, which start disabled.
        refreshAll.setEnabled(true);
        refreshButtons.add(refreshAll);

        buttonPanel.add(standardButtons);
        // Standard buttons sit on the left of the row, refresh buttons on the right.
        buttonPanel.add(refreshButtons, "align right");

        return buttonPanel;
    }

    private JPanel createBottomPanel() {
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new MigLayout(""));
        return bottomPanel;
    }

    /**
     * Without this the listener stays registered with the async service and keeps pushing server
     * lists into this table.
     */
    public void close() {
        table.cleanUp();
        this.clientServices.getVsomServiceAsync().removeServerListener(vsomUpdateListener, null);
    }

    @Override
    public void update(ModelEvent event) {
    }

    @Override
    public void show() {
    }
}

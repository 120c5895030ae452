/*
 * Shows MSI endpoints in a table and offers Add, Remove, Edit and Performance Monitors actions on
 * them. Rows come first from an asynchronous fetch of all endpoints and afterwards from an
 * endpoint listener that replaces the whole table data whenever a newer change event arrives. A
 * selection listener enables the row-dependent buttons and remembers the first selected endpoint,
 * which Edit and Performance Monitors act on, while Remove acts on every selected row. close()
 * must be called when the panel goes away, to clean up the table and unregister the listener;
 * MsiEndpointDialog.close does so.
 */
package com.melritix.lanet.client.ui.menu.msi;

import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.msi.ui.MsiEndpointAddDialog;
import com.melritix.lanet.client.ui.menu.msi.ui.MsiEndpointEditDialog;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.MsiPerfmonDialog;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpointEvent;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.node.NodeId;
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

/**
 * MSI Endpoints Configuration
 */
public class MsiEndpointPanel extends JPanel implements ModelSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();
    private final ClientServices clientServices;
    private final MsiEndpointTableModel tableModel;
    private final MsiEndpointTable table;
    private final JScrollPane scrollPane;
    private JPanel buttonPanel;
    private Window parentWindow;
    private MsiEndpointListener msiEndpointUpdateListener;
    private JButton editButton;
    private JButton perfmonSettings;
    /**
     * Endpoint of the lowest selected row; it keeps its last value when the selection is cleared,
     * and the buttons that use it are disabled at that point.
     */
    private MsiEndpoint firstSelectedEndpoint;
    private JButton removeButton;

    public MsiEndpointPanel(final Window parent, final ClientServices clientServices) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(clientServices);
        this.parentWindow = parent;

        this.clientServices = clientServices;
        JideSwingUtilities.setOpaqueRecursively(this, false);
        this.setBackground(Color.white);

        // Configure the tableModel
        tableModel = new MsiEndpointTableModel();

        // Create table, which will be passed a reference to the data model
        table = new MsiEndpointTable(parent, tableModel, clientServices);
        table.setBackground(Color.white);

        ListSelectionModel selectionModel = table.getSelectionModel();
        // The listener uses editButton, perfmonSettings and removeButton, which are only assigned
        // later in this constructor by createButtonPanel.
        selectionModel.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                // All three buttons are enabled exactly when at least one row is selected.
                boolean selectionValid = !lsm.isSelectionEmpty();
                editButton.setEnabled(selectionValid);
                perfmonSettings.setEnabled(selectionValid);
                removeButton.setEnabled(selectionValid);

                // Always get the first selection row
                int minSelectionIndex = lsm.getMinSelectionIndex();
                // getMinSelectionIndex is -1 for an empty selection, in which case the remembered
                // endpoint is left untouched.
                if (minSelectionIndex >= 0) {
                    // The selected index goes through table.getActualRowAt before the model is
                    // read, the same mapping the Remove action applies.
                    int actualRowAt = table.getActualRowAt(minSelectionIndex);
                    firstSelectedEndpoint = tableModel.getValueAt(actualRowAt);
                }
            }
        });

        // Retrieve all endpoints and initialize table data
        clientServices.getMsiEndpointServiceAsync().getEndpoints(new AsyncCallback<List<MsiEndpoint>>() {

            @Override
            public void onSuccess(List<MsiEndpoint> result) {
                // A null result is ignored and the table keeps its previous rows.
                if (tableModel != null && result != null) {
                    tableModel.setData(result);
                    // Fired after setData so the table redraws from the new list.
                    tableModel.fireTableDataChanged();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failure is only logged; the table stays as it was until an endpoint event
                // supplies data.
                LOGGER.error("Unable to get MSI Endpoints", throwable);
            }
        });

        // Configure the panel and assign the layout
        this.setLayout(new MigLayout("", "[grow]", "[grow]"));

        // Create a button panel and add buttons to it
        buttonPanel = createButtonPanel();

        // Create a scroll pane and add the table to it
        scrollPane = new JScrollPane(table);

        // Add some components
        this.add(scrollPane, "grow, cell 0 0");
        // Only the first row is declared to grow, so the table takes the spare height and the
        // button row keeps its preferred size.
        this.add(buttonPanel, "growx, cell 0 1");

        msiEndpointUpdateListener = new MsiEndpointListener() {

            // Starts at 0 and belongs to this listener alone, so the first event with a positive
            // timestamp is accepted. Example: events stamped 100 then 90 leave the table at the
            // 100 data, and a second event stamped 100 is also dropped because the test is
            // strictly greater.
            private long lastTimeStamp = 0;

            /**
             * Maps MSI endpoint update event to table data model
             *
             */
            @Override
            public void endpointsChanged(MsiEndpointEvent event) {
                // update table data model from newer events only
                if (tableModel != null && event != null && event.getTimestamp() > lastTimeStamp) {
                    lastTimeStamp = event.getTimestamp();
                    // Each accepted event replaces the whole table content with its current
                    // endpoint list rather than applying a delta.
                    tableModel.setData(event.getCurrentEndpoints());
                    tableModel.fireTableDataChanged();
                }
            }
        };
        // This exact listener instance is passed to removeMsiEndpointListener in close, so the
        // field must not be reassigned.
        this.clientServices.getMsiEndpointServiceAsync().addMsiEndpointListener(msiEndpointUpdateListener, null);
    }

    private JPanel createButtonPanel() {
        // Create button panel
        JPanel buttonPanel = new JPanel();

        buttonPanel.setLayout(new MigLayout("", "[grow]"));

        // Add, Remove and Edit buttons
        JPanel standardButtons = new JPanel();
        standardButtons.setLayout(new MigLayout());

        JPanel perfmonButtons = new JPanel();
        perfmonButtons.setLayout(new MigLayout());

        JButton addButton = new JButton(new ActionBean().setName("Add").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Only opens the add dialog; the table changes solely through setData calls from
                // the fetch or the listener.
                new MsiEndpointAddDialog(parentWindow, clientServices).setVisible(true);
            }
        }));
        standardButtons.add(addButton, "cell 0 0");

        removeButton = new JButton(new ActionBean().setName("Remove").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                UiUtils.runWithProgressWindow(new Runnable() {

                    @Override
                    public void run() {
                        int[] selectedRows = table.getSelectedRows();

                        // All IP and node id pairs are collected before any removal request, so
                        // reading rows does not interleave with table updates the removals may
                        // trigger.
                        List<Pair<String, NodeId>> elements = new ArrayList<Pair<String, NodeId>>();

                        for (int i = 0; i < selectedRows.length; i++) {
                            int selectedRow = selectedRows[i];

                            int actualRow = table.getActualRowAt(selectedRow);
                            String ip = tableModel.getValueAt(actualRow).getIp();
                            NodeId nodeId = tableModel.getValueAt(actualRow).getNodeId();

                            elements.add(new ImmutablePair(ip, nodeId));
                        }

                        for (Pair<String, NodeId> element : elements) {
                            // One synchronous service call per selected endpoint, identified by IP
                            // and node id.
                            clientServices.getMsiEndpointService().removeEndpoint(element.getFirst(),
                                    element.getSecond());
                        }
                    }
                }, parentWindow, "Loading...", false);
            }
        }));
        standardButtons.add(removeButton, "cell 1 0");

        editButton = new JButton(new ActionBean().setName("Edit").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // With several rows selected, only the first selected endpoint is edited.
                new MsiEndpointEditDialog(parentWindow, clientServices, firstSelectedEndpoint).setVisible(true);
            }
        }));
        // Edit and Performance Monitors start disabled until the selection listener sees a
        // selected row.
        editButton.setEnabled(false);
        standardButtons.add(editButton, "cell 2 0");

        perfmonSettings = new JButton(
                new ActionBean().setName("Performance Monitors").setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        new MsiPerfmonDialog(parentWindow, clientServices, firstSelectedEndpoint);
                    }
                }));
        perfmonSettings.setEnabled(false);
        perfmonButtons.add(perfmonSettings);

        // Performance Monitors sits at the left of the button row, and Add, Remove and Edit sit at
        // the right.
        buttonPanel.add(perfmonButtons, "align left");
        buttonPanel.add(standardButtons, "align right");

        return buttonPanel;
    }

    private JPanel createBottomPanel() {
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new MigLayout(""));

        return bottomPanel;
    }

    public void close() {
        // Cleans up the table, then unregisters the listener so later endpoint events no longer
        // reach this panel's model.
        table.cleanUp();

        clientServices.getMsiEndpointServiceAsync().removeMsiEndpointListener(msiEndpointUpdateListener, null);
    }

    private String getDscpLegendContent() {
        StandardDscp[] standardDscpArray = StandardDscp.values();

        StringBuilder dscpLegendStringBuilder = new StringBuilder();

        for (int index = 0; index < standardDscpArray.length; index++) {
            dscpLegendStringBuilder.append(standardDscpArray[index].getValue());
            dscpLegendStringBuilder.append("(").append(standardDscpArray[index].getDisplayName()).append(")");
            if (index + 1 < standardDscpArray.length) {
                dscpLegendStringBuilder.append(", ");
            }
        }
        return dscpLegendStringBuilder.toString();
    }

    @Override
    public void show() {
    }

    @Override
    public void update(ModelEvent event) {
    }
}

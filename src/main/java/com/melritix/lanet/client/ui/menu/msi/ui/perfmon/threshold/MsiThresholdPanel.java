/*
 * Shows the thresholds of one performance monitor on one endpoint in a sortable table with Add and
 * Delete buttons. The constructor builds the table panel and then the button panel. It loads the
 * current thresholds through the synchronous endpoint service, then registers a listener on the
 * async service that replaces the rows when threshold events arrive. A selection listener records
 * the selected threshold in firstSelectedThreshold, which Delete uses, and close() unregisters the
 * threshold listener when the panel is discarded.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.threshold;

import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.MsiThresholdEvent;
import com.melritix.lanet.commons.core.msi.MsiThresholdListener;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiThresholdPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();
    private final ActionBean addAction = new ActionBean();

    private ClientServices clientServices;
    private Window parentWindow;
    private MsiEndpoint endpoint;
    private MsiThresholdTableModel tableModel;
    private MsiThresholdTable table;
    private JButton deleteButton;
    private JScrollPane scrollPane;
    private MsiThresholdListener msiThresholdListener;
    private MsiPerformanceMonitor selectedMonitor;

    /**
     * Model-row threshold of the current selection. It keeps its last value when the selection is
     * cleared, because the selection listener only assigns it for a non-negative index.
     */
    private MsiThreshold firstSelectedThreshold;


    public MsiThresholdPanel(final Window parentWindow, final ClientServices clientServices, final MsiEndpoint endpoint, final MsiPerformanceMonitor selectedMonitor) {
        this.clientServices = clientServices;
        this.parentWindow = parentWindow;
        this.endpoint = endpoint;
        this.selectedMonitor = selectedMonitor;

        // One growing column. The table panel goes in row 0, and the button panel in row 1
        // stretches only horizontally.
        setLayout(new MigLayout("", "[grow]", "[grow]"));

        tableModel = new MsiThresholdTableModel();
        // The table's selection listener refers to deleteButton, which createButtonPanel assigns
        // in the next call.
        add(createPanel(), "grow, cell 0 0");

        add(createButtonPanel(), "growx, cell 0 1");

        loadThresholds();

        msiThresholdListener = new MsiThresholdListener() {
            // Highest event timestamp seen so far, starting at 0. Events with an equal or older
            // timestamp are ignored, and it advances for events of any monitor. Example: after an
            // event stamped 200, one stamped 150 is dropped even if it is for this monitor.
            private long timeStamp;
            @Override
            public void thresholdsChanged(MsiThresholdEvent event) {
                if (timeStamp < event.getTimestamp()) {
                    timeStamp = event.getTimestamp();

                    // Only events whose perfmon id matches this panel's monitor replace the rows,
                    // and they use the event's full current list.
                    if (event.getPerfMonId().equals(selectedMonitor.getPerfmonId())) {
                        tableModel.setData(event.getCurrentThresholds());
                        tableModel.fireTableDataChanged();
                    }
                }
            }
        };

        // Registered after the initial load. close() removes this same instance.
        this.clientServices.getMsiEndpointServiceAsync().addMsiThresholdListener(msiThresholdListener, null);
    }

    private void loadThresholds() {
        final List<MsiThreshold> thresholds = new ArrayList<>();
        UiUtils.runWithProgressWindow(new Runnable() {
            public void run() {
                // A null result is treated as a failed connection: an error dialog names the
                // endpoint IP and the list stays empty.
                List<MsiThreshold> tempThresholds = clientServices.getMsiEndpointService().getThresholds(endpoint, selectedMonitor);
                if (tempThresholds == null) {
                    JOptionPane.showMessageDialog(parentWindow, "Unable to connect to endpoint: " + endpoint.getIp(),"Connection Error", JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    thresholds.addAll(tempThresholds);
                }

            }
        }, parentWindow, "Loading Monitors...");

        // The model gets whatever the runnable added to thresholds by the time
        // runWithProgressWindow returns. setData does not notify the table, so the explicit fire
        // is needed.
        tableModel.setData(thresholds);
        tableModel.fireTableDataChanged();
    }

    private JPanel createPanel() {
        final JPanel contentPanel = new JPanel();

        contentPanel.setLayout(new MigLayout("", "[grow]", "[grow]"));

        table = new MsiThresholdTable(parentWindow, tableModel, clientServices);
        table.setBackground(Color.white);

        scrollPane = new JScrollPane(table);

        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.addListSelectionListener( new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                boolean selectionValid = lsm.isSelectionEmpty() == false;
                // Delete is enabled exactly while some row is selected.
                deleteButton.setEnabled(selectionValid);

                // The table allows only single selection, so the minimum index is the one selected
                // row.
                int minSelectionIndex = lsm.getMinSelectionIndex();
                if (minSelectionIndex >= 0) {
                    // Selection indexes are view rows; map to the model row for sorted tables
                    firstSelectedThreshold = tableModel.getValueAt(table.getActualRowAt(minSelectionIndex));
                }
            }
        });

        contentPanel.add(scrollPane, "grow, cell 0 0");
        return contentPanel;
    }

    public JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("", "grow"));
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Build add/remove buttons
        JPanel addRemove = new JPanel();

        // Add
        addAction.setName("Add");
        addAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                addAction();
            }
        });
        JButton addButton = new JButton(addAction);
        addRemove.add(addButton);

        // Delete
        ActionBean deleteAction = new ActionBean();
        deleteAction.setName("Delete");
        deleteAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteAction();
            }
        });
        deleteButton = new JButton(deleteAction);
        // Disabled until the selection listener sees a selected row.
        deleteButton.setEnabled(false);
        addRemove.add(deleteButton);

        panel.add(addRemove, "align right");
        return panel;
    }

    public void close() {
        // Removes the listener added in the constructor, passing the same instance and the same
        // null argument.
        this.clientServices.getMsiEndpointServiceAsync().removeMsiThresholdListener(msiThresholdListener, null);
    }

    private void deleteAction()
    {
        UiUtils.runWithProgressWindow(new Runnable() {
            public void run() {
                // Deletes by the id of the last recorded selection. The rows do not change here,
                // only through loadThresholds or the threshold listener.
                clientServices.getMsiEndpointService().deleteThresholdCondition(endpoint, selectedMonitor, firstSelectedThreshold.getId());
            }
        }, parentWindow, "Deleting Monitor...");
    }

    private void addAction() {
        // The dialog gets the same endpoint, services and monitor. This panel does not reload
        // afterwards, so new thresholds reach the table only through the threshold listener.
        MsiThresholdAddDialog dialog = new MsiThresholdAddDialog(parentWindow, endpoint, clientServices, selectedMonitor);
        dialog.setVisible(true);
    }
}

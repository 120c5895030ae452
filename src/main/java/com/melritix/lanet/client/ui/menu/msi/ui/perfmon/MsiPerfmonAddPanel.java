/*
 * Lets the user create a performance monitor on an endpoint, either on one of its flows, chosen
 * from a table loaded from the endpoint service, or on the whole host. Listeners link the flow
 * table, the Host Monitor box, the read-only stats type and the Create button. Selecting a row
 * records selectedFlow and picks TCP or RTP stats from the flow's protocol, while ticking the box
 * disables the table and enables Create. createAction checks the interval text and calls the
 * service on the progress window. It closes the owning dialog when a monitor ID comes back and
 * shows an error when it does not.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.msi.flow.MsiEndpointFlowTable;
import com.melritix.lanet.client.ui.menu.msi.flow.MsiEndpointFlowTableModel;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigInteger;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class MsiPerfmonAddPanel extends JPanel {

    private final ClientServices clientServices;

    private MsiEndpointFlowTableModel tableModel;
    private MsiEndpointFlowTable table;
    private JScrollPane scrollPane;
    private MsiFlow selectedFlow;
    private JideButton refreshFlowsButton;
    private JButton createButton;
    private String ipAddress;
    private Window parentWindow;
    private JTextField interval;
    private JComboBox<FlowStatsType> types;
    private JCheckBox isHostMonitor;

    public MsiPerfmonAddPanel(Window parentWindow, String ipAddress, ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(parentWindow);

        this.parentWindow = parentWindow;
        this.ipAddress = ipAddress;
        this.clientServices = clientServices;

        JideSwingUtilities.setOpaqueRecursively(this, false);

        setLayout(new MigLayout("", "[grow]", "[grow]"));
        setBackground(Color.white);

        // The model must exist before createPanel runs, because createPanel builds the table on it
        // and loads the first flow list into it.
        tableModel = new MsiEndpointFlowTableModel();

        JLabel label = new JLabel("Select the flow that should have a monitor created on it: ");

        add(label, "cell 0 0");
        // createPanel registers listeners that use types and createButton, which are only assigned
        // by the two calls after it, so nothing may fire those listeners while createPanel runs.
        add(createPanel(), "grow, cell 0 1");
        add(createSettingsPanel(), "growx, cell 0 2");
        add(createButtonPanel(), "growx, cell 0 3");
    }

    private Component createSettingsPanel() {
        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new MigLayout());

        JLabel intervalLabel = new JLabel("Interval (seconds): ");
        // The default is ten seconds; createAction also falls back to 10 when the field is left
        // empty.
        interval = new JTextField("10");
        interval.setPreferredSize(new Dimension(60, 20));
        settingsPanel.add(intervalLabel, "cell 0 0");
        settingsPanel.add(interval, "cell 1 0, growx");

        JLabel typesLabel = new JLabel("Flow Type: ");
        types = new JComboBox<FlowStatsType>();
        for (FlowStatsType flowType : FlowStatsType.values()) {
            types.addItem(flowType);
        }

        // Starts at RTP, the same type the selection listener picks for any flow that is not TCP.
        for (int i = 0; i < FlowStatsType.values().length; i++) {
            if (FlowStatsType.values()[i] == FlowStatsType.RTP) {
                types.setSelectedIndex(i);
            }
        }
        types.setEnabled(false); //the type follows the selected flow's protocol
        settingsPanel.add(typesLabel, "cell 3 0");
        settingsPanel.add(types, "cell 4 0");


        return settingsPanel;
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        ActionBean createAction = new ActionBean();
        createAction.setName("Create");
        createAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                createAction();
            }
        });

        createButton = new JButton(createAction);
        // Create stays disabled until a flow row is selected or Host Monitor is ticked.
        createButton.setEnabled(false);

        panel.add(createButton, ButtonPanel.AFFIRMATIVE_BUTTON);

        ActionBean cancelAction = new ActionBean();
        cancelAction.setName("Cancel");
        cancelAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelAction();
            }
        });
        panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);

        return panel;
    }

    private JPanel createPanel() {
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new MigLayout("", "[grow]", "[grow]"));

        isHostMonitor = new JCheckBox();
        isHostMonitor.setText("Host Monitor");
        isHostMonitor.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A host monitor needs no flow, so the table and the refresh button are disabled
                // and Create is enabled at once.
                if (isHostMonitor.isSelected()) {
                    scrollPane.setEnabled(false);
                    table.setEnabled(false);
                    refreshFlowsButton.setEnabled(false);
                    createButton.setEnabled(true);
                } else {
                    // When the box is unticked, Create is turned off only if no flow is selected,
                    // so an earlier row selection keeps it usable.
                    if (selectedFlow == null) {
                        createButton.setEnabled(false);
                    }

                    scrollPane.setEnabled(true);
                    table.setEnabled(true);
                    refreshFlowsButton.setEnabled(true);
                }
            }
        });

        table = new MsiEndpointFlowTable(tableModel, clientServices, parentWindow, ipAddress);
        table.setBackground(Color.white);
        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();

                boolean selectionValid = !lsm.isSelectionEmpty();

                // Create is enabled exactly when at least one row is selected.
                createButton.setEnabled(selectionValid);

                int minSelectionIndex = lsm.getMinSelectionIndex();
                if (minSelectionIndex >= 0) {
                    // The view row is mapped through getActualRowAt before the model is read, so
                    // the right flow is taken when the view order differs from the model. TCP
                    // flows get TCP stats; any other protocol, UDP for example, gets RTP.
                    selectedFlow = tableModel.getValue(table.getActualRowAt(minSelectionIndex));

                    if(selectedFlow.getIpProtocol() == IpProtocol.TCP) {
                        types.setSelectedItem(FlowStatsType.TCP);
                    } else {
                        types.setSelectedItem(FlowStatsType.RTP);
                    }
                } else {
                    // An empty selection clears selectedFlow, which the Host Monitor listener
                    // checks when the box is unticked.
                    selectedFlow = null;
                }
            }
        });

        // Loads the first flow list while the table is being built, before scrollPane and
        // refreshFlowsButton exist.
        updateFlowList();

        setLayout(new MigLayout("", "[grow]"));
        scrollPane = new JScrollPane(table);

        refreshFlowsButton = new JideButton(new ActionBean()
                .setName("Refresh")
                .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_flows.png"))
                .setShortDescription("Refresh")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The old rows are cleared before reloading, so a failed load leaves the
                        // table empty as the dialog closes.
                        tableModel.clear();
                        updateFlowList();
                    }
                })
        );

        contentPanel.add(isHostMonitor, "cell 0 0");
        contentPanel.add(refreshFlowsButton, "cell 0 1");
        contentPanel.add(scrollPane, "cell 0 2, grow");

        return (contentPanel);
    }

    private void updateFlowList() {
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                List<MsiFlow> flows = clientServices.getMsiEndpointService().getFlows(ipAddress);
                // A null list means the endpoint could not be reached, so the error is shown and
                // the dialog disposed. An empty list just leaves the table with no rows.
                if (flows == null) {
                    JOptionPane.showMessageDialog(parentWindow, "Unable to connect to endpoint: " + ipAddress, "Connection Error", JOptionPane.ERROR_MESSAGE);
                    close();
                } else {
                    tableModel.setData(flows);
                }
            }
        }, parentWindow, "Loading Flows...");
        // Tells the table its data changed once the load step has finished, for both the first
        // load and each refresh.
        tableModel.fireTableDataChanged();
    }

    public void close() {
        parentWindow.dispose();
    }

    private void cancelAction() {
        parentWindow.dispose();
    }

    private void createAction() {
        try {
            int parseInt = 10;
            // An empty field means the default of 10. Any other text must parse as an int, so
            // "abc" or "1.5" end in the NumberFormatException handler.
            if (!interval.getText().isEmpty()) {
                parseInt = Integer.parseInt(interval.getText());
            }

            //reject negative monitoring intervals
            if (parseInt < 0) {
                // Zero passes this check; only values below it, such as -5, are rejected, and the
                // dialog stays open.
                JOptionPane.showMessageDialog(this, "Must input a valid monitoring interval (non-negative)", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Copied into a final local so the anonymous task can capture it.
            final int monitorInterval = parseInt;

            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    BigInteger createPerformanceMonitor = null;

                    // A host monitor ignores selectedFlow and the stats type; a flow monitor
                    // passes both to the service.
                    if (isHostMonitor.isSelected()) {
                        createPerformanceMonitor = clientServices.getMsiEndpointService().createHostPerformanceMonitor(ipAddress, monitorInterval);
                    } else {
                        FlowStatsType type = (FlowStatsType)types.getSelectedItem();
                        createPerformanceMonitor = clientServices.getMsiEndpointService().createPerformanceMonitor(ipAddress, selectedFlow, type, monitorInterval);
                    }

                    // No ID, or an ID whose value is -1, counts as failure. equals compares
                    // BigInteger values, so any returned -1 matches.
                    if(createPerformanceMonitor == null || createPerformanceMonitor.equals(new BigInteger("-1"))) {
                        // The message is posted with invokeLater so it is shown on the event
                        // thread, whichever thread runs this task.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(MsiPerfmonAddPanel.this, "Performance Monitor could not be created", "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    } else {
                        // Success disposes the owning dialog, just as a failed flow load does.
                        close();
                    }
                }
            }, parentWindow, "Creating Performance Monitor...");
        } catch (NumberFormatException e) {
            // Parsing happens before the progress window starts, so this handler covers only bad
            // interval text.
            JOptionPane.showMessageDialog(this, "Invalid input: must be an Integer.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }
}

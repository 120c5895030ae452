/*
 * Builds a panel with two titled sections: overflow status with a per-node overflow table, and
 * flow counts with query settings, totals, a per-node count table and a per-device table. Each
 * section's button is wired to an action bound to the shared historical controller. The panel
 * subscribes to that controller, and update fills the labels and node tables from result events. A
 * process event for the data count command clears the node count table and opens a progress
 * dialog, which the next overflow or count result event closes. close must be called to
 * unsubscribe both this panel and its device table.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.netflow.event.NFCollectorOverflowStatusEvent;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalPerformanceDataCountEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bar.NFExecuteCollectorOverflowAction;
import com.melritix.lanet.client.ui.bar.NFExecuteHistoricalPerformanceDataCountAction;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.NFCollectorOverflowStatus;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.text.NumberFormat;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.swing.MigLayout;
import net.miginfocom.swing.SwingContainerWrapper;

/**
 * Panel to display summary info about how many flows have been collected over a specified time period.
 *
 */
public class NFHistoricalPerformanceDataCountPanel extends JPanel implements ModelSubscriber {

    /**
     * Rows are replaced with the node counts map values on each overflow status event.
     */
    private final NFNodeBufferOverflowTableModel nodeBufferOverflowTableModel;
    private final NFNodeBufferOverflowTable nodeBufferOverflowTable;

    /**
     * Filled from each data count event and emptied when a new data count command starts.
     */
    private final NFNodeFlowDataCountTableModel nodeFlowDataCountTableModel;
    private final NFNodeFlowDataCountTable nodeFlowDataCountTable;

    /**
     * Only held here; the device table subscribes to the controller itself and loads this model
     * from events.
     */
    private final NFHistoricalPerformanceDataCountTableModel tableModel;

    private final NFHistoricalPerformanceDataCountTable table;

    private final NFHistoricalController historicalController;

    private final JButton executeOverflowButton;

    /**
     * These labels stay empty until the first overflow status or count event reaches update.
     */
    private final JLabel netflowHasOverflowed = new JLabel("");
    private final JLabel netflowCurrentOverflow = new JLabel("");
    private final JLabel netflowPacketRate = new JLabel("");
    private final JLabel netflowDropRate = new JLabel("");
    private final JLabel netflowCurrentDropRate = new JLabel("");
    private final JLabel total = new JLabel("");

    /**
     * Null until the first data count process event; replaced, after cancelling the old one, each
     * time a new command starts.
     */
    protected NFProgressDialog progressDialog;

    private final ClientServices clientServices;

    private final Window parent;

    public NFHistoricalPerformanceDataCountPanel(Window parent, NFHistoricalController controller, ClientServices clientServices) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(clientServices);

        this.parent = parent;

        this.historicalController = controller;
        this.clientServices = clientServices;

        // Single column whose second row grows, so the flow count section takes any extra vertical
        // space.
        setLayout(new MigLayout("wrap 1, fillx", "[]", "[][grow]"));

        // No child has been added yet, so this affects only the panel itself.
        JideSwingUtilities.setOpaqueRecursively(this, false);

        // create panel for NDP buffer count stats

        // create NDP buffer table
        nodeBufferOverflowTableModel = new NFNodeBufferOverflowTableModel(this.clientServices.getNodeManager());
        nodeBufferOverflowTable = new NFNodeBufferOverflowTable(this.clientServices.getFileLocations(), nodeBufferOverflowTableModel);
        nodeBufferOverflowTable.doLayout();

        // Adds up the heights of the overflow section's left-hand rows and their gaps, so both
        // node tables get the same fixed height. With a 5 px gap, a 25 px button and 16 px labels:
        // 5 + (25 + 10) + 5 × (16 + 10) = 170.
        int minTableHeight = 0;

        // Pixel size of the platform's default vertical grid gap, measured against this container.
        final int yGap = PlatformDefaults.getGridGapY().getPreferred().getPixels(0, new SwingContainerWrapper(this), null);
        minTableHeight += yGap;

        final JPanel overflowPanel = new JPanel(new MigLayout("wrap 2, fillx"));
        overflowPanel.setBorder(new TitledBorder("Overflow Status"));

        executeOverflowButton = new JButton("Execute Overflow Counts");
        minTableHeight += executeOverflowButton.getPreferredSize().height;
        // Each row adds two gaps, one above and one below.
        minTableHeight += yGap * 2;

        // set up action for the executeOverflowButton
        final NFExecuteCollectorOverflowAction overflowAction = new NFExecuteCollectorOverflowAction(executeOverflowButton, this.historicalController);
        executeOverflowButton.addActionListener(overflowAction);
        // Spanning both columns gives the button its own row above the label and value pairs.
        overflowPanel.add(executeOverflowButton, "span 2, alignx left, aligny top");

        JLabel label = new JLabel("Current Overflow: ");
        minTableHeight += label.getPreferredSize().height;
        minTableHeight += yGap * 2;

        overflowPanel.add(label, "align right");
        overflowPanel.add(netflowCurrentOverflow, "wrap");
        label = new JLabel("Has Ever Overflowed: ");
        minTableHeight += label.getPreferredSize().height;
        minTableHeight += yGap * 2;

        overflowPanel.add(label, "align right");
        overflowPanel.add(netflowHasOverflowed, "wrap, wmin 80");
        label = new JLabel("Current Packet rate: ");
        minTableHeight += label.getPreferredSize().height;
        minTableHeight += yGap * 2;

        overflowPanel.add(label, "align right");
        overflowPanel.add(netflowPacketRate, "wrap");
        label = new JLabel("Total Drop: ");
        minTableHeight += label.getPreferredSize().height;
        minTableHeight += yGap * 2;

        overflowPanel.add(label, "align right");
        overflowPanel.add(netflowDropRate, "wrap");
        label = new JLabel("Current Drop: ");
        minTableHeight += label.getPreferredSize().height;
        minTableHeight += yGap * 2;

        overflowPanel.add(label, "align right, aligny top, growy 0");
        overflowPanel.add(netflowCurrentDropRate, "wrap, aligny top, growy 0");

        // Cell 2 0 puts the table in a third column beside the labels, spanning their rows, and
        // the trailing "!" fixes its height at minTableHeight; growy 0 stops it from stretching.
        overflowPanel.add(new JScrollPane(nodeBufferOverflowTable),
                          "cell 2 0, spany 6, growx, growy 0, height " + minTableHeight + "!");
        add(overflowPanel, "growx, wrap");

        // create panel for data count

        final JPanel countPanel = new JPanel(new MigLayout("fillx", "[grow]", "[][][grow]"));
        countPanel.setBorder(new TitledBorder("Flow Counts"));

        // create a sub panel for the various settings to execute the data count queries
        final JPanel countSettingsPanel = new JPanel(new MigLayout("wrap 3", "", ""));
        final JButton executeCountButton = new JButton("Execute Flow Counts");
        final JCheckBox fullCount = new JCheckBox("Perform a full query for the count");

        // Created before the count action so the action can be given it; items are added further
        // down.
        final JComboBox<TimeItem> timeCombo = new JComboBox<>();

        // assign to the execute count button as an ActionListener
        final NFExecuteHistoricalPerformanceDataCountAction countAction = new NFExecuteHistoricalPerformanceDataCountAction(
            executeCountButton, this.historicalController, fullCount, timeCombo, this.clientServices);
        executeCountButton.addActionListener(countAction);

        countSettingsPanel.add(executeCountButton, "align left, span 3");
        countPanel.add(countSettingsPanel, "cell 0 0");
        countSettingsPanel.add(fullCount);
        // The settings panel wraps at 3, so this 5 px strut sits between the check box and the
        // interval panel on the second row.
        countSettingsPanel.add(Box.createHorizontalStrut(5));

        // create a sub panel out of the components
        final JPanel timeIntervalPanel = new JPanel();
        timeIntervalPanel.add(new JLabel("Data for last"));

        // Each item shows its label and stores the span in minutes, e.g. 1440 for 24 hours (24 ×
        // 60).
        timeCombo.addItem(new TimeItem(1, "1 minute"));
        timeCombo.addItem(new TimeItem(5, "5 minutes"));
        timeCombo.addItem(new TimeItem(30, "30 minutes"));
        timeCombo.addItem(new TimeItem(60, "1 hour"));
        timeCombo.addItem(new TimeItem(360, "6 hours"));
        timeCombo.addItem(new TimeItem(720, "12 hours"));
        timeCombo.addItem(new TimeItem(1440, "24 hours"));

        timeIntervalPanel.add(timeCombo);
        countSettingsPanel.add(timeIntervalPanel, "align left, wrap");

        final JPanel totalPanel = new JPanel(new MigLayout("wrap 2", "[][grow]", "[][]"));
        totalPanel.setBorder(new TitledBorder("Totals"));
        totalPanel.add(new JLabel("Overall: "), "align left");
        totalPanel.add(total, "align left, growx, wrap");

        // create node flow count table
        nodeFlowDataCountTableModel = new NFNodeFlowDataCountTableModel();
        nodeFlowDataCountTable = new NFNodeFlowDataCountTable(this.clientServices.getFileLocations(), nodeFlowDataCountTableModel);

        // Given the same fixed height as the overflow table so both node tables line up.
        totalPanel.add(new JScrollPane(nodeFlowDataCountTable), "spanx 3, growx, height " + minTableHeight + "!");

        countPanel.add(totalPanel, "cell 0 1, growx");

        tableModel = new NFHistoricalPerformanceDataCountTableModel();
        table = new NFHistoricalPerformanceDataCountTable(this.historicalController, tableModel, this.clientServices);
        // Column 1 shows IpAddress values by their display name; any other value keeps the default
        // renderer text.
        table.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // Get the default cell component
                Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                if(value instanceof IpAddress && component instanceof JLabel) {
                    JLabel label = (JLabel) component;
                    label.setText(((IpAddress) value).getDisplayName());
                }
                return component;
            }
        });
        final JScrollPane scrollPane = new JScrollPane(table);
        // Minimum and preferred height are minTableHeight, with no maximum, so this table grows
        // with the panel.
        countPanel.add(scrollPane, "cell 0 2, grow, height " + minTableHeight + ":" + minTableHeight + ":");

        add(countPanel,  "grow");

        // Registration comes after every field that update uses has been assigned.
        this.historicalController.addSubscriber(this);
    }

    /**
     * Clean up.
     */
    public void close() {
        // The device table holds its own subscription, so it is released here as well.
        table.cleanUp();

        historicalController.removeSubscriber(this);
    }

    /**
     * Called when models are updated.
     *
     * @param event model event
     */
    @Override
    public void update(ModelEvent event) {
        // Three event types are handled; any other event is ignored.
        if (event instanceof NFCollectorOverflowStatusEvent) {
            if (progressDialog != null) {
                progressDialog.closeDialog();
            }

            final NFCollectorOverflowStatusEvent status = (NFCollectorOverflowStatusEvent)event;

            final NFCollectorOverflowStatus netflowStatus = status.getNetflowStatus();

            // Booleans are shown as the text "true" or "false".
            netflowCurrentOverflow.setText(String.valueOf(netflowStatus.hasCurrentFlowed()));
            netflowHasOverflowed.setText(String.valueOf(netflowStatus.hasEverOverFlowed()));

            netflowPacketRate.setText(netflowStatus.getPacketsPerSecond() + " pps");
            netflowDropRate.setText(netflowStatus.getTotalDropPercent() + "%");

            // A NaN period fraction is shown as "0 %" rather than the percent value.
            if (Double.isNaN(netflowStatus.getPeriodDropFraction())) {
                netflowCurrentDropRate.setText("0 %");
            } else {
                netflowCurrentDropRate.setText(netflowStatus.getPeriodDropPercent() + "%");
            }

            // Only the map's values become rows; the keys are not used.
            nodeBufferOverflowTableModel.setDataRows(netflowStatus.getNodeOverflowStats().getNodeOverflowCountsMap().values());

            repaint();
        }
        else if (event instanceof NFHistoricalPerformanceDataCountEvent) {
            final NFHistoricalPerformanceDataCountEvent dataCountEvent = (NFHistoricalPerformanceDataCountEvent) event;

            if (progressDialog != null) {
                progressDialog.closeDialog();
            }

            final NFHistoricalPerformanceDataCount totalDataCount = dataCountEvent.getSystemCounts();
            // When system counts are null, the total label keeps the empty text set by
            // openProgressDialog. Otherwise a count of 1234567 shows as "1,234,567" in a US
            // locale, followed by the flows per second text.
            if (totalDataCount != null) {
                total.setText(NumberFormat.getIntegerInstance().format(totalDataCount.getCount()) +
                              " flows. " + totalDataCount.getFlowsPerSecondString() +
                              " flows per second.");
            }

            // Node rows are replaced even when the system total is null.
            nodeFlowDataCountTableModel.setDataRows(dataCountEvent.getNodeCounts());

            repaint();
        }
        else if (event instanceof NFProcessEvent) {
            // Only the data count command resets the view and opens a dialog; other process events
            // are ignored here.
            if (NFCommands.HISTORICAL_PERFORMANCE_DATA_COUNTS == ((NFProcessEvent) event).getCommandType()) {
                // Emptied so node counts from the previous query are not shown while the new one
                // runs.
                nodeFlowDataCountTableModel.setDataRows(Collections.emptyList());

                final NFProcessEvent processEvent = (NFProcessEvent)event;
                openProgressDialog(processEvent, true);
            }
        }
    }

    /**
     * Opens the progress dialog while waiting for the results to come back.
     *
     * @param event NFProcessEvent that will contain an executionId so that the results can be matched up.
     * @param allowCancel If the user is allowed to cancel the progress of the dialog.
     */
    protected void openProgressDialog(NFProcessEvent event, final boolean allowCancel) {
        // Any earlier dialog is cancelled before its reference is overwritten.
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        // clean up any existing data in the total label
        total.setText("");

        // The execution id ties the dialog to this command's results. Document-modal blocks input
        // to the parent's window tree while the dialog is shown.
        progressDialog = new NFProgressDialog(historicalController, event.getExecutionId(), parent,
                                             "Gathering Data...", allowCancel, Dialog.ModalityType.DOCUMENT_MODAL);
        progressDialog.showDialog();
    }

    /**
     * Wrapper class for a combo box item to display a string and store minutes.
     */
    public static class TimeItem {
        /**
         * Query span in minutes, read through getMinutes.
         */
        private final int minutes;

        private final String itemString;

        public TimeItem(int minutes, String itemString) {
            this.minutes = minutes;
            this.itemString = itemString;
        }

        public int getMinutes() {
            return minutes;
        }

        /**
         * JComboBox's default renderer shows this text as the item label.
         */
        @Override
        public String toString() {
            return itemString;
        }
    }
}

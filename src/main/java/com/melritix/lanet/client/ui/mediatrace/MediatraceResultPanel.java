/*
 * Swing panel that runs a mediatrace for one flow and shows the result in two swappable tables: a
 * per-hop table and a row table, which is an RTP variant for UDP and a TCP variant otherwise. Each
 * constructor takes the flow's endpoints from a SystemFlow, a NetFlowEntry or an MsiFlow, then
 * calls one of two initializeComponents overloads that build the layout, a Refresh button and a
 * Pivot button. Refresh runs the command behind a progress window and sends a successful,
 * uncancelled result to setData. setData fills both tables and stores the session index that the
 * next MsiFlow refresh sends. When a SystemFlow was given, Refresh also redraws the topology
 * controller with mediatrace segments.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.topology.legend.NetFlowMediatraceSystemTopologyLegend;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.client.ui.wizard.dialog.DeviceCliSettingsDialog;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerAsync;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MediatraceResultPanel extends JPanel implements ModelSubscriber
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;

    private final Window parent;

    /**
     * Null when built from a NetFlowEntry or from the MsiFlow-only constructor; Refresh reads it
     * only when systemFlow is non-null.
     */
    private NFSystemController nfSystemController;

    /**
     * Supplies the current flow segments and receives the mediatrace path; like
     * nfSystemController, it is used only when systemFlow is non-null.
     */
    private NetflowSystemTopologyController netflowSystemTopologyController;

    /**
     * Used only by the device-based refresh path; the MsiFlow-only constructor sets it to null
     * because its refresh goes through the endpoint service instead.
     */
    private final DeviceSerial deviceSerial;

    /**
     * Model of the per-hop table, which is shown while isVerticalTable is true.
     */
    private MediatraceTableModel tableModel;

    private MediatraceTable table;

    /**
     * Row-table model; initializeComponents picks the RTP or TCP subtype from the IP protocol, and
     * setData fills it through this base type.
     */
    private MediatraceRowTableModel rowTableModel;

    private MediatraceRowTable rowTable;

    /**
     * Empty until setData writes the request's bucket id into it.
     */
    private JLabel bucketIdLabel;

    private JScrollPane scrollPane;
    private JScrollPane rowScrollPane;
    /**
     * Starts false because the row table is the one added first; only the Pivot button flips it.
     */
    private AtomicBoolean isVerticalTable = new AtomicBoolean(false);

    /**
     * When non-null, a successful Refresh also replaces the topology view. It stays null for the
     * NetFlowEntry and MsiFlow-only constructors.
     */
    private SystemFlow systemFlow;

    /**
     * Zero until setData copies the model's session index. The MsiFlow refresh reads it at call
     * time, so later refreshes reuse the last returned session.
     */
    private long sessionIndex;

    /**
     * Assigned only by the String overload of initializeComponents. It stays null on the IpAddress
     * path, whose refresh does not use it.
     */
    private IpProtocol ipProtocol;

    public MediatraceResultPanel(
        Window parent,
        ClientServices clientServices,
        NFSystemController nfSystemController,
        NetflowSystemTopologyController netflowSystemTopologyController,
        DeviceSerial deviceSerial,
        SystemFlow systemFlow) {

        // Only this constructor checks parent. systemFlow is dereferenced just below, so it must
        // be non-null here too.
        ValidationUtils.checkNull(parent);
        this.parent = parent;
        this.clientServices = clientServices;
        this.nfSystemController = nfSystemController;
        this.netflowSystemTopologyController = netflowSystemTopologyController;
        this.deviceSerial = deviceSerial;
        this.systemFlow = systemFlow;

        // The endpoints come from the SystemFlow's address beans and end up in the header label.
        IpAddress sourceIpAddress = systemFlow.getSourceIpAddressBean().getIpAddress();
        int sourcePort = systemFlow.getSrcPort();
        IpAddress destinationIpAddress = systemFlow.getDestinationIpAddressBean().getIpAddress();
        int destinationPort = systemFlow.getDestPort();

        // The IpAddress overload always builds an RTP row table and refreshes through the device
        // serial.
        initializeComponents(sourceIpAddress, sourcePort, destinationIpAddress, destinationPort);

    }
    /**
     * Create the panel.
     */
    public MediatraceResultPanel(
            Window parent,
            ClientServices clientServices,
            DeviceSerial deviceSerial,
            NetFlowEntry entry)
    {
        // No SystemFlow or controllers are set here, so Refresh only fills the tables and never
        // touches the topology.
        this.parent = parent;
        this.clientServices = clientServices;
        this.deviceSerial = deviceSerial;

        final IpAddress sourceIp = NFEntryUtil.getSourceIp(entry);
        final IpAddress destinationIp = NFEntryUtil.getDestinationIp(entry);
        final int sourcePort = NFEntryUtil.getSourcePort(entry);
        final int destinationPort = NFEntryUtil.getDestinationPort(entry);

        initializeComponents(sourceIp, sourcePort, destinationIp, destinationPort);
    }

    /**
     * Create the panel.
     */
    public MediatraceResultPanel(Window parent, ClientServices clientServices, MsiFlow flow, String endpointIp) {
        this.parent = parent;
        this.clientServices = clientServices;

        // deviceSerial is null here; the String overload's refresh calls the endpoint service with
        // endpointIp and never reads it.
        this.deviceSerial = null;

        final String sourceIp = flow.getSourceIp();
        final String destinationIp = flow.getDestinationIp();
        final int sourcePort = flow.getSrcPort();
        final int destinationPort = flow.getDstPort();

        final IpProtocol ipProtocol = flow.getIpProtocol();

        // endpointIp names the endpoint the mediatrace command is sent to; ipProtocol selects the
        // row-table variant.
        initializeComponents(sourceIp, sourcePort, destinationIp, destinationPort, endpointIp, ipProtocol);
    }

    /**
     * Create the panel.
     */
    public MediatraceResultPanel(
            Window parent,
            ClientServices clientServices,
            MsiFlow flow,
            String endpointIp,
            NFSystemController nfSystemController,
            NetflowSystemTopologyController netflowSystemTopologyController,
            DeviceSerial deviceSerial,
            SystemFlow systemFlow) {

        // Combines the endpoint-service refresh with the topology redraw, since systemFlow and
        // both controllers are set.
        this.parent = parent;
        this.clientServices = clientServices;

        this.deviceSerial = deviceSerial;

        this.netflowSystemTopologyController = netflowSystemTopologyController;
        this.systemFlow = systemFlow;
        this.nfSystemController = nfSystemController;

        final String sourceIp = flow.getSourceIp();
        final String destinationIp = flow.getDestinationIp();
        final int sourcePort = flow.getSrcPort();
        final int destinationPort = flow.getDstPort();

        final IpProtocol ipProtocol = flow.getIpProtocol();

        initializeComponents(sourceIp, sourcePort, destinationIp, destinationPort, endpointIp, ipProtocol);

    }

    private void initializeComponents(
            String sourceIpAddress,
            int sourcePort,
            String destinationIpAddress,
            int destinationPort,
            String endpointIp,
            IpProtocol ipProtocol)
    {
        // The first column takes 100% of the width, so the flow label pushes the buttons in cells
        // 2 to 5 to the right. Row 1 spans all six columns for whichever table is shown.
        setLayout(new MigLayout("", "[100%][][][][][]", "[][][]"));

        // No children are added yet, so at this point only the panel itself becomes non-opaque.
        JideSwingUtilities.setOpaqueRecursively(this, false);
        setBackground(Color.white);

        tableModel = new MediatraceTableModel();

        table = new MediatraceTable(tableModel, clientServices, ipProtocol);

        table.setBackground(Color.white);

        this.ipProtocol = ipProtocol;

        // Only UDP gets the RTP row table; any other value, including null, falls through to the
        // TCP variant.
        if (ipProtocol == IpProtocol.UDP) {
            rowTableModel = new MediatraceRtpRowTableModel();
            rowTable = new MediatraceRtpRowTable((MediatraceRtpRowTableModel)rowTableModel, clientServices);
        }
        else {
            rowTableModel = new MediatraceTcpRowTableModel();
            rowTable = new MediatraceTcpRowTable((MediatraceTcpRowTableModel)rowTableModel, clientServices);
        }

        rowTable.setBackground(Color.white);

        // Both scroll panes are built once so the Pivot button only swaps them in and out of the
        // same cell.
        scrollPane = new JScrollPane( table);
        rowScrollPane = new JScrollPane(rowTable);

        final JLabel lblNewLabel = new JLabel(
                "Mediatrace Flow: " +
                sourceIpAddress + ":" + sourcePort + " -> " +
                destinationIpAddress + ":" + destinationPort);
        lblNewLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(lblNewLabel, "cell 0 0,alignx left");

        final JButton refreshButton = new JButton("Refresh Data");
        refreshButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MediatraceManagerResult mediatraceManagerResult = null;
                try {
                    // Any exception from the progress-window run shows a generic error and
                    // abandons the refresh, so the code below always has a result.
                    mediatraceManagerResult = UiUtils.runWithProgressWindow(new Cancellable<MediatraceManagerResult>()
                    {
                        // Kept as a field so that cancel() asks the async service to stop the same
                        // flow that call() submitted.
                        private MsiFlow msiFlow;

                        @Override
                        public MediatraceManagerResult call() throws Exception {
                            // The panel's ipProtocol field was assigned before this listener was
                            // created, so it holds the same value as the parameter.
                            msiFlow = new MsiFlow(
                                    sourceIpAddress, destinationIpAddress,
                                    sourcePort, destinationPort,
                                    MediatraceResultPanel.this.ipProtocol);

                            // sessionIndex is read when the call runs, not when the listener was
                            // created: 0 before any data, afterwards the session from the last
                            // setData.
                            return clientServices.getMsiEndpointService().refreshMediaTrace(endpointIp, sessionIndex, msiFlow);
                        }

                        @Override
                        public void cancel() {
                            clientServices.getMsiEndpointServiceAsync().cancelMediaTrace(msiFlow, null);
                        }
                    }, parent, "Gathering Mediatrace data");
                }
                catch (Exception e1) {
                    JOptionPane.showMessageDialog(MediatraceResultPanel.this,
                            "Error executing the mediatrace command", // MSG:
                            "Error", // MSG:
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // An error result shows the service's own message. A cancelled result is dropped
                // silently. Only the remaining case updates the view.
                if (mediatraceManagerResult.isError()) {
                    JOptionPane.showMessageDialog(MediatraceResultPanel.this,
                            mediatraceManagerResult.getErrorMessage(),
                            "Error executing the mediatrace command", // MSG:
                            JOptionPane.ERROR_MESSAGE);
                }
                else if (!mediatraceManagerResult.isCancelled()) {

                    // The topology is redrawn only when a SystemFlow was supplied, which is also
                    // when the two controllers were set.
                    if (systemFlow != null)
                    {
                        List<FlowSegment> mediatraceSegments = new ArrayList<FlowSegment>();

                        // MediatraceResultsProcessing combines the topology's current segments
                        // with the result to build the segments that are drawn.
                        List<FlowSegment> flowSegments = netflowSystemTopologyController.getFlowSegments();
                        final MediatraceResultsProcessing processing = new MediatraceResultsProcessing();
                        mediatraceSegments.addAll(
                                processing.createMediatraceSegments(
                                        flowSegments,
                                        clientServices,
                                        mediatraceManagerResult,
                                        systemFlow,
                                        nfSystemController,
                                        MediatraceResultPanel.this,
                                        netflowSystemTopologyController));

                        String legendTitle = NetFlowMediatraceSystemTopologyLegend.getLegendTitle();
                        Map<String, Color> legendLabelToColorMap = NetFlowMediatraceSystemTopologyLegend.getLabelToColorMap();
                        // Replaces the topology content with the mediatrace legend and path; the
                        // status text tells the user that closing the dialog restores the earlier
                        // view.
                        netflowSystemTopologyController.setContent(
                                legendTitle,
                                legendLabelToColorMap,
                                mediatraceSegments,
                                "Displaying Mediatrace path. Close the Mediatrace dialog to restore.");
                    }

                    // setData also updates sessionIndex, so the next refresh continues the session
                    // just returned.
                    MediatraceResultPanel.this.setData(mediatraceManagerResult.getMediatraceModel());
                }
            }
        });

        add(refreshButton, "cell 2 0, alignx right");

        JLabel bucketLabel = new JLabel("Bucket: ");
        add(bucketLabel, "cell 3 0, alignx right");

        bucketIdLabel = new JLabel("");
        add(bucketIdLabel, "cell 4 0, alignx right");
        JButton pivotTableButton = new JButton("Pivot Table");
        pivotTableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // When the per-hop table is shown, swap in the row table, and vice versa, always
                // in the same cell. revalidate is needed because the component tree changed, and
                // repainting the parent window clears the old table.
                if (isVerticalTable.get()) {
                    MediatraceResultPanel.this.remove(scrollPane);
                    MediatraceResultPanel.this.add(MediatraceResultPanel.this.rowScrollPane, "cell 0 1 6 1, grow");
                    MediatraceResultPanel.this.rowScrollPane.repaint();
                    isVerticalTable.set(false);
                    MediatraceResultPanel.this.revalidate();
                    MediatraceResultPanel.this.parent.repaint();
                }
                else {
                    MediatraceResultPanel.this.remove(rowScrollPane);
                    MediatraceResultPanel.this.add(MediatraceResultPanel.this.scrollPane, "cell 0 1 6 1, grow");
                    MediatraceResultPanel.this.scrollPane.repaint();
                    isVerticalTable.set(true);
                    MediatraceResultPanel.this.revalidate();
                    MediatraceResultPanel.this.parent.repaint();
                }
            }
        });
        add(pivotTableButton, "cell 5 0,alignx right");
        // The row table is shown first, which matches isVerticalTable starting as false.
        add(rowScrollPane, "cell 0 1 6 1,grow");

    }

    /**
     * Device-based variant: the per-hop table gets no protocol, the row table is always RTP, and
     * Refresh checks the device's CLI connection before running the command.
     */
    private void initializeComponents(
            IpAddress sourceIpAddress,
            int sourcePort,
            IpAddress destinationIpAddress,
            int destinationPort)
    {
        setLayout(new MigLayout("", "[100%][][][][][]", "[][][]"));

        JideSwingUtilities.setOpaqueRecursively(this, false);
        setBackground(Color.white);

        tableModel = new MediatraceTableModel();

        table = new MediatraceTable(tableModel, clientServices);

        table.setBackground(Color.white);

        rowTableModel = new MediatraceRtpRowTableModel();
        rowTable = new MediatraceRtpRowTable((MediatraceRtpRowTableModel)rowTableModel, clientServices);

        rowTable.setBackground(Color.white);

        scrollPane = new JScrollPane( table);
        rowScrollPane = new JScrollPane(rowTable);

        final JLabel lblNewLabel = new JLabel(
                "Mediatrace Flow: " +
                        sourceIpAddress.format() + ":" + sourcePort + " -> " +
                        destinationIpAddress.format() + ":" + destinationPort);
        lblNewLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(lblNewLabel, "cell 0 0,alignx left");

        final JButton refreshButton = new JButton("Refresh Data");
        refreshButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Either assigned inside the try or the method returns from the catch, so the test
                // after the try always sees a value.
                boolean connectionSettingsAvailable;
                CliConnectionSettings cliConnectionSettings = null;

                try {
                    // Runs the connection check for deviceSerial behind a progress window. An
                    // exception here shows the connection-information error and stops.
                    connectionSettingsAvailable = UiUtils.runWithProgressWindow(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            return clientServices.getMediatraceManager().checkConnection(deviceSerial, "");  // MSG:
                        }

                    }, parent, "Checking connection settings...");

                    // If the check fails, the user is asked for CLI settings; a null return means
                    // no settings were given.
                    if (!connectionSettingsAvailable) {
                        try {
                            cliConnectionSettings = ThreadUtils.invokeOnEdtUninterruptibly(
                                new Callable<CliConnectionSettings>() {
                                    @Override
                                    public CliConnectionSettings call() {
                                        return DeviceCliSettingsDialog.showDialog(
                                            parent,
                                            deviceSerial,
                                            clientServices);
                                    }
                                });
                        }
                        catch (Exception e3) {
                            // A failure in the settings dialog is only logged.
                            // cliConnectionSettings stays null, so the check below stops the
                            // refresh.
                            LOGGER.error("", e3);
                        }
                    }
                }
                catch (Exception e2) {
                    JOptionPane.showMessageDialog(MediatraceResultPanel.this,
                            "Unable to obtain connection information for the user",  // MSG:
                            "Error",  // MSG:
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Continue only if the stored connection worked or the dialog produced settings.
                if (!connectionSettingsAvailable && cliConnectionSettings == null)
                    return;

                MediatraceManagerResult mediatraceManagerResult = null;
                try {
                    // A device without device info ends the refresh silently, with no message.
                    DeviceInfo deviceInfo = clientServices.getSdfConfigManager().getDeviceInfo(deviceSerial);
                    if (deviceInfo == null)
                        return;

                    mediatraceManagerResult = UiUtils.runWithProgressWindow(new Cancellable<MediatraceManagerResult>() {
                        @Override
                        public MediatraceManagerResult call() throws Exception {
                            // Refreshes by device serial alone, passing null and 0 for the
                            // remaining arguments.
                            return clientServices.getMediatraceManager().refreshMediatrace(deviceSerial, null, 0, null, 0);
                        }

                        @Override
                        public void cancel() {
                            // Cancellation goes through the async manager for the same device
                            // serial.
                            MediatraceManagerAsync mediatraceManagerAsync = clientServices.getMediatraceManagerAsync();
                            mediatraceManagerAsync.cancelMediatraceExecution(deviceSerial, null);
                        }
                    }, parent, "Gathering Mediatrace data");  // MSG:
                }
                catch (Exception e1) {
                    JOptionPane.showMessageDialog(MediatraceResultPanel.this,
                            "Error executing the mediatrace command",  // MSG:
                            "Error",  // MSG:
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Result handling is the same as in the String overload: show errors, drop
                // cancelled results, otherwise redraw the topology if possible and fill the
                // tables.
                if (mediatraceManagerResult.isError()) {
                    JOptionPane.showMessageDialog(MediatraceResultPanel.this,
                            mediatraceManagerResult.getErrorMessage(),
                            "Error executing the mediatrace command",  // MSG:
                            JOptionPane.ERROR_MESSAGE);
                }
                else if (!mediatraceManagerResult.isCancelled()) {

                    if (systemFlow != null)
                    {
                        List<FlowSegment> mediatraceSegments = new ArrayList<FlowSegment>();

                        List<FlowSegment> flowSegments = netflowSystemTopologyController.getFlowSegments();
                        final MediatraceResultsProcessing processing = new MediatraceResultsProcessing();
                        mediatraceSegments.addAll(
                                processing.createMediatraceSegments(
                                        flowSegments,
                                        clientServices,
                                        mediatraceManagerResult,
                                        systemFlow,
                                        nfSystemController,
                                        MediatraceResultPanel.this,
                                        netflowSystemTopologyController));

                        String legendTitle = NetFlowMediatraceSystemTopologyLegend.getLegendTitle();
                        Map<String, Color> legendLabelToColorMap = NetFlowMediatraceSystemTopologyLegend.getLabelToColorMap();
                        netflowSystemTopologyController.setContent(
                                legendTitle,
                                legendLabelToColorMap,
                                mediatraceSegments,
                                "Displaying Mediatrace path. Close the Mediatrace dialog to restore.");
                    }

                    MediatraceResultPanel.this.setData(mediatraceManagerResult.getMediatraceModel());
                }
            }
        });

        add(refreshButton, "cell 2 0, alignx right");

        JLabel bucketLabel = new JLabel("Bucket: ");
        add(bucketLabel, "cell 3 0, alignx right");

        bucketIdLabel = new JLabel("");
        add(bucketIdLabel, "cell 4 0, alignx right");
        JButton pivotTableButton = new JButton("Pivot Table");
        pivotTableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (isVerticalTable.get()) {
                    MediatraceResultPanel.this.remove(scrollPane);
                    MediatraceResultPanel.this.add(MediatraceResultPanel.this.rowScrollPane, "cell 0 1 6 1, grow");
                    MediatraceResultPanel.this.rowScrollPane.repaint();
                    isVerticalTable.set(false);
                    MediatraceResultPanel.this.revalidate();
                    MediatraceResultPanel.this.parent.repaint();
                }
                else {
                    MediatraceResultPanel.this.remove(rowScrollPane);
                    MediatraceResultPanel.this.add(MediatraceResultPanel.this.scrollPane, "cell 0 1 6 1, grow");
                    MediatraceResultPanel.this.scrollPane.repaint();
                    isVerticalTable.set(true);
                    MediatraceResultPanel.this.revalidate();
                    MediatraceResultPanel.this.parent.repaint();
                }
            }
        });
        add(pivotTableButton, "cell 5 0,alignx right");
        add(rowScrollPane, "cell 0 1 6 1,grow");
    }

    /**
     * Calls cleanUp on both tables. The panel itself registers nothing that would need releasing.
     */
    public void close() {
        table.cleanUp();
        rowTable.cleanUp();
    }

    /**
     * Implements the subscriber interface but ignores every event; data arrives only through
     * setData.
     */
    @Override
    public void update(ModelEvent event) {
        // don't want any events
    }

    /**
     * Fills both table models from one MediatraceModel. The per-hop table is re-sorted, and the
     * row table's columns get minimum widths again.
     */
    public void setData(MediatraceModel mediatraceModel) {

        // Stored so that the MsiFlow refresh sends the same session index next time.
        sessionIndex = mediatraceModel.getSessionIndex();

        tableModel.setData(mediatraceModel);
        tableModel.fireTableDataChanged();
        // Sorting runs after fireTableDataChanged, so it orders the new rows.
        table.sortColumn(1);
        table.repaint();

        rowTableModel.setData(mediatraceModel);
        rowTableModel.fireTableDataChanged();
        // JTable treats a null event as a structure change, which can rebuild the columns, so the
        // minimum widths are set only afterwards.
        rowTable.tableChanged(null);
        // With four columns, for example, column 0 gets a 170-pixel minimum and columns 1 to 3 get
        // 150 each.
        rowTable.getColumnModel().getColumn(0).setMinWidth(170);
        for (int i = 1; i < rowTable.getColumnCount(); i++) {
            rowTable.getColumnModel().getColumn(i).setMinWidth(150);
        }
        // The trailing spaces keep the id off the right edge; bucket id 3 is shown as "3     ".
        bucketIdLabel.setText(String.valueOf(mediatraceModel.getMediatraceRequest().getBucketId()) + "     ");

        rowTable.repaint();

    }
}

/*
 * Builds the Swing panel where a user picks where a mediatrace starts, runs the trace behind a
 * progress window and opens a results dialog. Each of the three constructors (system flow, NetFlow
 * entry, or MSI flow plus device IP) derives source and destination addresses, ports and a
 * protocol, then hands them to initializeComponents. That method first asks the MSI endpoint
 * service whether an endpoint has the source IP, and the radio buttons it then builds decide which
 * executeMediatrace overload the Execute button calls. The MSI overload runs through the endpoint
 * service; the other runs through the mediatrace manager on a chosen device, after configuration,
 * permission and CLI credential checks. On success the panel's own dialog is disposed and, for a
 * system flow, the topology view is switched to show the traced path.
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
import com.melritix.lanet.client.ui.ipsla.reporting.DeviceInfoComboRenderer;
import com.melritix.lanet.client.ui.topology.legend.NetFlowMediatraceSystemTopologyLegend;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.client.ui.wizard.dialog.DeviceCliSettingsDialog;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerAsync;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpointServiceAsync;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Apart from the Swing components, most state is fixed by the constructor; isMsi,
 * supportsReverseMediatrace and msiFlow are the mutable fields shared between setup, the Execute
 * handler and the background task.
 */
@SuppressWarnings("serial")
public class MediatraceDeviceSelectionPanel extends JPanel implements ModelSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;
    private final Window parent;
    private final Dialog dialog;
    private final SystemFlow systemFlow;
    /**
     * Copy of the system flow's devices, filled only by the system flow constructor and empty
     * otherwise.
     */
    private final List<DeviceSerial> systemFlowDevices = new ArrayList<>();
    /**
     * Copy of the related flows; the entry and MSI constructors leave it empty and pass that empty
     * list to the panel model.
     */
    private final List<SystemFlow> relatedSystemFlows = new ArrayList<>();
    private final UUID previouslySelectedFilter;
    private final UUID mediatraceFilter;
    private final NFSystemController nfSystemController;
    private final NetflowSystemTopologyController netflowSystemTopologyController;

    // indicates the device selection is for
    // - a system flow; true
    // - a netflow record; false.
    private final boolean usingSystemFlow;
    /**
     * NetFlow record being traced; non-null only for the entry constructor, and handed to the
     * results dialog on the non-system-flow device path.
     */
    private final NetFlowEntry entry;
    /**
     * Set by initializeComponents when some MSI endpoint's IP string equals the formatted source
     * address; decides whether the MSI option is offered.
     */
    private boolean isMsi = false;
    /**
     * True when that matching endpoint's version is anything other than MSI_3_1; gates the reverse
     * check box.
     */
    private boolean supportsReverseMediatrace = false;
    /**
     * Address the MSI trace is sent to: the source IP for the system flow and entry constructors,
     * the caller's ipAddress for the MSI constructor.
     */
    private String msiDeviceIp;
    /**
     * Given by the MSI constructor; otherwise null until Execute is pressed with the MSI option
     * selected, when one is built from the shown values and then reused on later presses.
     */
    private MsiFlow msiFlow;
    private final MediatraceDeviceSelectionPanelModel mediatraceDeviceSelectionPanelModel;

    /**
     * Filled from the panel model; created only when no MSI flow was supplied, so it stays null
     * for the MSI constructor.
     */
    private JComboBox<DeviceInfo> deviceInFlowComboBox;
    /**
     * Every configured device, sorted by host name; enabled only while the Other Device option is
     * selected.
     */
    private JComboBox<DeviceInfo> otherComboBox;
    /**
     * Time to live in minutes, turned into seconds when the trace runs.
     */
    private JComboBox<Integer> minutesComboBox;
    private JRadioButton deviceInFlowButton;
    private JRadioButton otherDeviceButton;
    /**
     * Null unless an MSI endpoint matched the source IP, so code that reads it checks for null
     * first.
     */
    private JRadioButton msiEndpointButton;
    private JCheckBox msiReverseCheckBox;

    public static final String EMPTY_USER_NAME = "";

    /**
     * Instantiates a new mediatrace device selection
     * panel.
     *
     * @param parent                          the parent window
     * @param dialog                          the dialog holding this panel
     * @param clientServices                  the client services
     * @param nfSystemController              the system controller
     * @param netflowSystemTopologyController the system topology controller
     * @param systemFlow                      the {@link SystemFlow}
     *                                        for which mediatrace is
     *                                        being executed.
     * @param relatedSystemFlows              the related system flows
     * @param previouslySelectedFilter        the previously selected filter
     * @param mediatraceFilter                the mediatrace filter
     */
    public MediatraceDeviceSelectionPanel(Window parent, Dialog dialog, ClientServices clientServices, NFSystemController nfSystemController,
                                          NetflowSystemTopologyController netflowSystemTopologyController, SystemFlow systemFlow,
                                          List<SystemFlow> relatedSystemFlows, UUID previouslySelectedFilter, UUID mediatraceFilter) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(dialog);
        ValidationUtils.checkNull(clientServices);
        this.parent = parent;
        this.dialog = dialog;
        this.clientServices = clientServices;
        this.nfSystemController = nfSystemController;
        this.netflowSystemTopologyController = netflowSystemTopologyController;
        this.systemFlow = systemFlow;
        // systemFlow and relatedSystemFlows are dereferenced without a null check, so both must be
        // non-null even though only three arguments are validated.
        this.systemFlowDevices.addAll(systemFlow.getDevices());
        this.relatedSystemFlows.addAll(relatedSystemFlows);
        this.previouslySelectedFilter = previouslySelectedFilter;
        this.mediatraceFilter = mediatraceFilter;
        // Marks the panel as tracing a system flow, which later routes results to the topology
        // view.
        this.usingSystemFlow = true;
        this.entry = null;

        // entry is already null here, so the model receives only the system flow and its related
        // flows.
        mediatraceDeviceSelectionPanelModel = new MediatraceDeviceSelectionPanelModel(clientServices, systemFlow, relatedSystemFlows, usingSystemFlow, entry);

        IpAddress sourceIpAddress = systemFlow.getSourceIpAddressBean().getIpAddress();
        int sourcePort = systemFlow.getSrcPort();
        IpAddress destinationIpAddress = systemFlow.getDestinationIpAddressBean().getIpAddress();
        int destinationPort = systemFlow.getDestPort();

        // If the MSI option is used, the trace is sent to the flow's source address, formatted as
        // IPv4.
        msiDeviceIp = sourceIpAddress.getIpv4Address().format();

        // UDP is passed as the protocol; it matters only if an MSI flow is built from these values
        // when Execute is pressed.
        initializeComponents(sourceIpAddress, sourcePort, destinationIpAddress, destinationPort, IpProtocol.UDP);
    }

    /**
     * Instantiates a new mediatrace device selection
     * panel.
     *
     * @param parent         the parent window
     * @param dialog         the dialog holding this panel
     * @param clientServices the client services
     * @param entry          the entry for which mediatrace is to be executed.
     */
    public MediatraceDeviceSelectionPanel(Window parent, Dialog dialog, ClientServices clientServices, NetFlowEntry entry) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(dialog);
        ValidationUtils.checkNull(clientServices);
        this.parent = parent;
        this.dialog = dialog;
        this.clientServices = clientServices;
        this.entry = entry;
        this.usingSystemFlow = false;
        this.systemFlow = null;
        this.nfSystemController = null;
        this.netflowSystemTopologyController = null;
        this.previouslySelectedFilter = null;
        this.mediatraceFilter = null;

        // systemFlow was set to null above and relatedSystemFlows is still empty, so the model
        // receives only the entry.
        mediatraceDeviceSelectionPanelModel = new MediatraceDeviceSelectionPanelModel(clientServices, systemFlow, relatedSystemFlows, usingSystemFlow, entry);

        // Addresses and ports are read from the NetFlow record through NFEntryUtil.
        IpAddress sourceIp = NFEntryUtil.getSourceIp(entry);
        IpAddress destinationIp = NFEntryUtil.getDestinationIp(entry);
        int sourcePort = NFEntryUtil.getSourcePort(entry);
        int destinationPort = NFEntryUtil.getDestinationPort(entry);

        msiDeviceIp = sourceIp.getIpv4Address().format();

        // As with a system flow, UDP is used only if an MSI flow is later built from these values.
        initializeComponents(sourceIp, sourcePort, destinationIp, destinationPort, IpProtocol.UDP);
    }


    /**
     * Instantiates a new mediatrace device selection
     * panel.
     *
     * @param parent         the parent window
     * @param dialog         the dialog holding this panel
     * @param clientServices the client services
     * @param flow           The MsiFlow
     * @param ipAddress      deviceIp
     */
    public MediatraceDeviceSelectionPanel(Window parent, Dialog dialog, ClientServices clientServices, MsiFlow flow,
                                          String ipAddress) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(dialog);
        ValidationUtils.checkNull(clientServices);
        // Unlike the other constructors, ipAddress is required, since it becomes msiDeviceIp
        // directly.
        ValidationUtils.checkNull(ipAddress);
        this.parent = parent;
        this.dialog = dialog;
        this.clientServices = clientServices;
        // Keeping the flow makes initializeComponents skip the device-in-flow option and lets
        // Execute reuse it as is.
        this.msiFlow = flow;
        this.msiDeviceIp = ipAddress;
        this.usingSystemFlow = false;
        this.entry = null;
        this.systemFlow = null;
        this.nfSystemController = null;
        this.netflowSystemTopologyController = null;
        this.previouslySelectedFilter = null;
        this.mediatraceFilter = null;

        // entry and systemFlow are both null and the related flows list is empty at this point.
        mediatraceDeviceSelectionPanelModel = new MediatraceDeviceSelectionPanelModel(clientServices, systemFlow, relatedSystemFlows, usingSystemFlow, entry);

        // The flow holds addresses as strings; they are wrapped in Ipv4Address for display and for
        // the device path.
        IpAddress sourceIp = new Ipv4Address(flow.getSourceIp());
        IpAddress destinationIp = new Ipv4Address(flow.getDestinationIp());
        int sourcePort = flow.getSrcPort();
        int destinationPort = flow.getDstPort();

        // Unlike the other constructors, the protocol comes from the flow itself.
        initializeComponents(sourceIp, sourcePort, destinationIp, destinationPort, flow.getIpProtocol());
    }

    /**
     * Every argument is captured by the Execute handler, so the trace later runs with exactly the
     * values shown in the labels.
     */
    private void initializeComponents(final IpAddress sourceIpAddress, final int sourcePort, final IpAddress destinationIpAddress, final int destinationPort, final IpProtocol ipProtocol) {
        // Check if any msi endpoints have the same ip as the source
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                // Each endpoint's IP string is compared with the formatted source address; the
                // first match stops the loop, so a later endpoint with the same IP never affects
                // the reverse flag.
                List<MsiEndpoint> endpoints = clientServices.getMsiEndpointService().getEndpoints();
                for (MsiEndpoint endpoint : endpoints) {
                    if (endpoint.getIp().equals(sourceIpAddress.format())) {
                        isMsi = true;
                        // Example: a matching endpoint at MSI_3_1 gives false, any other version
                        // gives true.
                        supportsReverseMediatrace = endpoint.getVersion() != MsiEndpoint.Version.MSI_3_1;
                        break;
                    }
                }
            }
        }, parent, "Loading...", false);
        JideSwingUtilities.setOpaqueRecursively(this, false);
        // One column; rows 0 to 2 hold the flow details, the start choices and the Execute button.
        setLayout(new MigLayout("", "[grow]", "[][]"));

        JPanel panel = new JPanel();
        add(panel, "cell 0 0,grow");
        // Labels go in column 0 and values in column 2; rows 0 to 4 are used though only two are
        // declared, and MigLayout adds the rest as needed.
        panel.setLayout(new MigLayout("", "[][][]", "[][]"));

        JLabel lblSourceIpAddress = new JLabel("Source Ip Address: ");
        panel.add(lblSourceIpAddress, "cell 0 0,alignx right");

        JLabel sourceIpAddressValue = new JLabel(sourceIpAddress.format());
        panel.add(sourceIpAddressValue, "cell 2 0, span 2");

        JLabel lblSourcePort = new JLabel("Source Port:");
        panel.add(lblSourcePort, "cell 0 1,alignx right");

        JLabel sourcePortValue = new JLabel(NFFormats.formatIntegerCommas(sourcePort));
        panel.add(sourcePortValue, "cell 2 1, span 2");

        JLabel lblDestinationIpAddress = new JLabel("Destination Ip Address: ");
        panel.add(lblDestinationIpAddress, "cell 0 2,alignx right");

        JLabel desinationIpAddressValue = new JLabel(destinationIpAddress.format());
        panel.add(desinationIpAddressValue, "cell 2 2, span 2");

        JLabel lblDestinationPort = new JLabel("Destination Port:");
        panel.add(lblDestinationPort, "cell 0 3,alignx right");

        JLabel destinationPortValue = new JLabel(NFFormats.formatIntegerCommas(destinationPort));
        panel.add(destinationPortValue, "cell 2 3, span 2");

        // Add time to live dropdown cell 0 4

        JLabel timeLabel = new JLabel("Time to live:");
        panel.add(timeLabel, "cell 0 4, alignx right");

        // The choices are fixed at 5, 10, 15, 30 and 45 minutes; as the first item added, 5 is
        // selected by default.
        minutesComboBox = new JComboBox<>();
        minutesComboBox.addItem(5);
        minutesComboBox.addItem(10);
        minutesComboBox.addItem(15);
        minutesComboBox.addItem(30);
        minutesComboBox.addItem(45);
        panel.add(minutesComboBox, "cell 2 4, alignx left");

        JLabel minutesLabel = new JLabel("minutes");
        panel.add(minutesLabel, "cell 3 4, alignx left");

        // mediatrace source/destination choices

        JPanel deviceSelectionPanel = new JPanel();
        add(deviceSelectionPanel, "cell 0 1,grow, pad 0 0 0 5");
        deviceSelectionPanel.setLayout(new MigLayout("", "[][][grow]", "[][]"));

        JLabel lblInitiateMediatraceFrom = new JLabel("Initiate Mediatrace from: ");
        deviceSelectionPanel.add(lblInitiateMediatraceFrom, "cell 0 0, span 2");

        // No MSI flow was supplied, so offer the devices in the flow
        if (msiFlow == null) {
            deviceInFlowButton = new JRadioButton("Device in flow:");
            // Selected before the listener is attached and before deviceInFlowComboBox exists, so
            // no event reaches a listener that would touch the still-null combo.
            deviceInFlowButton.setSelected(true);
            deviceInFlowButton.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                    // The combo follows this button: enabled while it is selected, disabled when
                    // another option takes over.
                    deviceInFlowComboBox.setEnabled(selected);
                }
            });
            deviceSelectionPanel.add(deviceInFlowButton, "cell 0 1");

            deviceInFlowComboBox = new JComboBox<>();
            // Must run after the combo is created, since it adds the model's entries straight into
            // it.
            populateDevicesInFlowCombo();
            deviceInFlowComboBox.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
            deviceInFlowComboBox.setRenderer(new MediatraceDeviceInfoComboRenderer());
            deviceSelectionPanel.add(deviceInFlowComboBox, "cell 2 1, growx, width 200::");

            JLabel infoLabel = new JLabel("* Indicates device closest to source ");
            deviceSelectionPanel.add(infoLabel, "cell 2 2");
        }

        // Is MSI supported?
        if (isMsi) {
            msiEndpointButton = new JRadioButton("MSI Endpoint:");
            // The listener enables the check box only while the MSI option is selected and the
            // endpoint supports reverse mediatrace. Its selected state is sent as the reverse
            // flag. It exists whenever the MSI path can run, because that path
            // needs msiEndpointButton, which is created alongside it.
            msiReverseCheckBox = new JCheckBox("Reverse Mediatrace");
            msiReverseCheckBox.setToolTipText("Checking this box will initiate a reverse mediatrace. (MSI 3.3 and above only)");
            // Starts checked whenever the endpoint supports reverse mediatrace, but stays disabled
            // until the MSI option is chosen.
            msiReverseCheckBox.setSelected(supportsReverseMediatrace);
            msiReverseCheckBox.setEnabled(false);

            msiEndpointButton.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent itemEvent) {
                    msiReverseCheckBox.setEnabled(supportsReverseMediatrace && itemEvent.getStateChange() == ItemEvent.SELECTED);
                }
            });
            deviceSelectionPanel.add(msiEndpointButton, "cell 0 3");
            deviceSelectionPanel.add(msiReverseCheckBox, "cell 2 3");

            // With no device-in-flow option (an MSI flow was supplied), the MSI option becomes the
            // default; setSelected fires the listener, which enables the reverse box when
            // supported.
            if (deviceInFlowButton == null) {
                msiEndpointButton.setSelected(true);
            }
        }

        otherDeviceButton = new JRadioButton("Other Device:");
        otherDeviceButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                otherComboBox.setEnabled(selected);
            }
        });
        deviceSelectionPanel.add(otherDeviceButton, "cell 0 4");
        // Every known device serial is offered; each is resolved to its DeviceInfo below.
        List<DeviceSerial> deviceSerials = clientServices.getSdfConfigManager().getDeviceSerials();

        // Sort the devices according to host name.
        SortedSet<DeviceInfo> sortedDeviceInfo = new TreeSet<>(new Comparator<DeviceInfo>() {
            @Override
            public int compare(DeviceInfo o1, DeviceInfo o2) {
                // Host names compare ignoring case, with ties broken by the serial text, so
                // "edge1" and "EDGE1" stay two entries ordered by serial; only a matching host
                // name and serial collapse into one, because TreeSet drops elements that compare
                // equal.
                int result = o1.getHostName().compareToIgnoreCase(o2.getHostName());
                if (result == 0) {
                    result = o1.getSerial().toString().compareTo(o2.getSerial().toString());
                }
                return result;
            }
        });
        for (DeviceSerial deviceSerial : deviceSerials) {
            // The comparator dereferences each DeviceInfo's host name and serial as it is
            // inserted.
            DeviceInfo deviceInfo = clientServices.getSdfConfigManager().getDeviceInfo(deviceSerial);
            sortedDeviceInfo.add(deviceInfo);
        }
        otherComboBox = new JComboBox<>(sortedDeviceInfo.toArray(new DeviceInfo[sortedDeviceInfo.size()]));
        otherComboBox.setRenderer(new DeviceInfoComboRenderer());
        // Disabled because Other Device starts unselected in the usual case.
        otherComboBox.setEnabled(false);
        deviceSelectionPanel.add(otherComboBox, "cell 2 4, growx");
        // When neither other option exists (MSI flow given, no matching endpoint), Other Device
        // becomes the default; setSelected fires its listener, which re-enables the combo disabled
        // above, so this must come after the combo is created.
        if (deviceInFlowButton == null && msiEndpointButton == null) {
            otherDeviceButton.setSelected(true);
        }


        // ButtonGroup ignores the null buttons left by skipped options, so one group covers every
        // combination.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(deviceInFlowButton);
        buttonGroup.add(otherDeviceButton);
        buttonGroup.add(msiEndpointButton);


        JButton btnNewButton = new JButton("Execute Mediatrace");

        btnNewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With MSI selected, the trace goes through the endpoint service; any other choice
                // uses a device and the mediatrace manager.
                if (msiEndpointButton != null && msiEndpointButton.isSelected()) {
                    if (msiFlow == null) {
                        // No MSI flow was supplied, so build one from the flow details
                        msiFlow = new MsiFlow("", sourceIpAddress.format(), destinationIpAddress.format(), sourcePort, destinationPort, ipProtocol);
                    }
                    // The field is passed and is also read by MsiMediaTraceCancellable, so both
                    // see the same flow.
                    executeMediatrace(msiFlow);
                } else {
                    // The values shown in the panel are forwarded unchanged.
                    executeMediatrace(sourceIpAddress, sourcePort, destinationIpAddress, destinationPort);
                }
            }
        });
        add(btnNewButton, "cell 0 2, alignx right");
    }

    /**
     * Adds the model's selection list in its given order; MediatraceDeviceInfo entries go into a
     * DeviceInfo combo, so they are DeviceInfo subtypes.
     */
    private void populateDevicesInFlowCombo() {
        List<MediatraceDeviceInfo> mediatraceDeviceInfoListForSelection = this.mediatraceDeviceSelectionPanelModel.getMediatraceDeviceInfoListForSelection();
        for (MediatraceDeviceInfo deviceInfo : mediatraceDeviceInfoListForSelection) {
            deviceInFlowComboBox.addItem(deviceInfo);
        }
    }


    @Override
    public void update(ModelEvent event) {

    }

    public void close() {

    }

    /**
     * Execute mediatrace.
     */
    private void executeMediatrace(final MsiFlow msiFlow) {
        // Stays null unless Other Device is selected; the system flow branch below sets it from
        // the flow combo.
        DeviceInfo deviceInfo = null;
        if (otherDeviceButton.isSelected()) {
            deviceInfo = (DeviceInfo) otherComboBox.getSelectedItem();
            DeviceSerial deviceSerial = deviceInfo.getSerial();
            if (clientServices.getSdfConfigManager().getDeviceSettings(deviceSerial).isMonitorOnly()) {
                JOptionPane.showMessageDialog(this, "The selected device is not configured.", "Unable to execute Mediatrace",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // Check user permission to execute mediatrace.
        if (!clientServices.getClientActions().requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
            return;
        }

        // Run the mediatrace from the MSI endpoint.
        MediatraceManagerResult mediatraceManagerResult = null;
        try {
            // Runs MsiMediaTraceCancellable under a progress window; any exception ends with a
            // generic error and leaves the panel open.
            mediatraceManagerResult = UiUtils.runWithProgressWindow(new MsiMediaTraceCancellable(this.msiDeviceIp), parent, "Executing Mediatrace...");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error executing the mediatrace command", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // determine whether there were any errors.
        if (mediatraceManagerResult.isError()) {
            // An error result shows the service's message; a cancelled result falls through
            // silently, leaving this dialog open.
            JOptionPane.showMessageDialog(this, mediatraceManagerResult.getErrorMessage(), "Error executing the mediatrace command", JOptionPane.ERROR_MESSAGE);
        } else if (!mediatraceManagerResult.isCancelled()) {
            // This branch relies on the system flow constructor never setting msiFlow, so
            // deviceInFlowComboBox exists here.
            if (usingSystemFlow) {
                // The results dialog is tied to the device chosen in the flow combo, while the
                // trace itself ran from the MSI endpoint.
                deviceInfo = (DeviceInfo) deviceInFlowComboBox.getSelectedItem();
                // using system flow
                // launch the mediatrace results dialog.
                final MediatraceResultDialog resultsDialog = new MediatraceResultDialog(parent, clientServices, msiFlow, msiFlow.getSourceIp(), nfSystemController,
                        netflowSystemTopologyController, previouslySelectedFilter, mediatraceFilter, deviceInfo.getSerial(), systemFlow);
                resultsDialog.setData(mediatraceManagerResult.getMediatraceModel());
                resultsDialog.repaint();
                UiUtils.centerWindow(resultsDialog);


                List<FlowSegment> mediatraceSegments = new ArrayList<>();
                // The current topology segments and the trace result feed
                // MediatraceResultsProcessing, which returns the segments shown for the traced
                // path.
                List<FlowSegment> flowSegments = netflowSystemTopologyController.getFlowSegments();
                MediatraceResultsProcessing processing = new MediatraceResultsProcessing();
                //  take the mediatrace results and create mediatrace segments
                mediatraceSegments.addAll(processing.createMediatraceSegments(flowSegments, clientServices, mediatraceManagerResult, systemFlow,
                        nfSystemController, this, netflowSystemTopologyController));

                String legendLabel = NetFlowMediatraceSystemTopologyLegend.getLegendTitle();
                Map<String, Color> legendLabelToColorMap = NetFlowMediatraceSystemTopologyLegend.getLabelToColorMap();
                // Replaces the topology content with the mediatrace segments and legend; the
                // message tells the user that closing the results dialog restores the view.
                netflowSystemTopologyController.setContent(legendLabel, legendLabelToColorMap, mediatraceSegments, "Displaying Mediatrace path. Close the Mediatrace dialog to restore.");
                // The selection dialog is disposed before the results dialog is shown, so the two
                // are never on screen together.
                dialog.dispose();
                resultsDialog.setVisible(true);
            } else {
                // not using a system flow.
                // launch mediatrace results dialog
                final MediatraceResultDialog resultsDialog = new MediatraceResultDialog(parent, clientServices, msiFlow, msiDeviceIp);
                resultsDialog.setData(mediatraceManagerResult.getMediatraceModel());
                resultsDialog.repaint();
                UiUtils.centerWindow(resultsDialog);
                dialog.dispose();
                resultsDialog.setVisible(true);
            }
        }
    }

    /**
     * Background task for the MSI path; both call and cancel read the outer msiFlow field, so it
     * must be set before the task starts.
     */
    private class MsiMediaTraceCancellable implements Cancellable<MediatraceManagerResult> {
        private String ip;

        public MsiMediaTraceCancellable(String ip) {
            this.ip = ip;
        }

        @Override
        public MediatraceManagerResult call() throws Exception {
            // Example: 15 minutes selected gives 900 seconds; the reverse flag is the check box's
            // state, and the check box exists whenever the MSI option does.
            final Integer minutes = (Integer) minutesComboBox.getSelectedItem();
            final int seconds = minutes * 60;
            return clientServices.getMsiEndpointService().executeMediaTrace(ip, msiFlow, seconds, msiReverseCheckBox.isSelected());
        }

        @Override
        public void cancel() {
            MsiEndpointServiceAsync mediatraceManagerAsync = clientServices.getMsiEndpointServiceAsync();
            // Cancellation identifies the run by the same msiFlow, with null as the second
            // argument.
            mediatraceManagerAsync.cancelMediaTrace(msiFlow, null);
        }
    }

    /**
     * Execute mediatrace.
     */
    private void executeMediatrace(final IpAddress sourceIpAddress, final int sourcePort, final IpAddress destinationIpAddress, final int destinationPort) {
        // Acquire the device that will be used to execute the mediatrace.
        DeviceInfo deviceInfo = null;
        // One of these two options is expected to be selected here, because deviceInfo is
        // dereferenced right after; the MSI choice goes to the other overload.
        if (deviceInFlowButton != null && deviceInFlowButton.isSelected()) {
            deviceInfo = (DeviceInfo) deviceInFlowComboBox.getSelectedItem();
        } else if (otherDeviceButton != null && otherDeviceButton.isSelected()) {
            deviceInfo = (DeviceInfo) otherComboBox.getSelectedItem();
        }
        // Make sure the selected deviceSerial is a configured device
        final DeviceSerial deviceSerial = deviceInfo.getSerial();
        // Monitor-only devices are refused before any permission prompt or connection attempt.
        if (clientServices.getSdfConfigManager().getDeviceSettings(deviceSerial).isMonitorOnly()) {
            JOptionPane.showMessageDialog(this, "The selected device is not configured.", "Unable to execute Mediatrace", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Check user permission to device
        if (!clientServices.getClientActions().requireDeviceConfigCapability(parent, deviceSerial, false)) {
            return;
        }
        // Check user permission to execute mediatrace.
        if (!clientServices.getClientActions().requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
            return;
        }
        // Determine user name and password for connecting to the device.
        final boolean connectionSettingsAvailable;
        CliConnectionSettings cliConnectionSettings = null;
        try {
            // checkConnection runs under a progress window with an empty user name; a true result
            // skips the credentials prompt below.
            connectionSettingsAvailable = (boolean) UiUtils.runWithProgressWindow(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return clientServices.getMediatraceManager().checkConnection(deviceSerial, "");
                }
            }, parent, "Checking connection settings...");
            // If the connection settings are not available, ask the user to supply them.
            if (!connectionSettingsAvailable) {
                try {
                    // The credentials dialog runs on the event thread; a null return, or an
                    // exception logged here, leaves cliConnectionSettings null, which the check
                    // below treats as a user cancel.
                    cliConnectionSettings = ThreadUtils.invokeOnEdtUninterruptibly(new Callable<CliConnectionSettings>() {
                        @Override
                        public CliConnectionSettings call() {
                            return DeviceCliSettingsDialog.showDialog(parent, deviceSerial, clientServices);
                        }
                    });
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        } catch (Exception e2) {
            // Only a failure of the connection check reaches here, since the dialog's own
            // exception is caught inside.
            JOptionPane.showMessageDialog(this, "Unable to obtain connection information for the user", "Error",JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Check if the user canceled the operation.
        if (!connectionSettingsAvailable && cliConnectionSettings == null) {
            return;
        }
        MediatraceManagerResult mediatraceManagerResult = null;
        try {
            final CliConnectionInfo cliConnectionInfo;
            if (cliConnectionSettings != null) {
                // If the connection settings were provided by the user, extract the connection info.
                cliConnectionInfo = cliConnectionSettings.getConnectionInfo(deviceInfo.getAddress());
            } else {
                // Otherwise use no connection info.
                cliConnectionInfo = null;
            }
            // The anonymous task runs the trace from deviceSerial with the user's connection info,
            // or null when none was asked for; on cancel it asks the async manager to stop that
            // device's run.
            mediatraceManagerResult = UiUtils.runWithProgressWindow(new Cancellable<MediatraceManagerResult>() {
                @Override
                public MediatraceManagerResult call() throws Exception {
                    final Integer minutes = (Integer) minutesComboBox.getSelectedItem();
                    // Same minutes-to-seconds step as the MSI path, e.g. 45 becomes 2700.
                    final int seconds = minutes * 60;
                    return clientServices.getMediatraceManager().executeMediatrace(deviceSerial, sourceIpAddress, sourcePort, destinationIpAddress, destinationPort, seconds, "", cliConnectionInfo);
                }
                @Override
                public void cancel() {
                    MediatraceManagerAsync mediatraceManagerAsync = clientServices.getMediatraceManagerAsync();
                    mediatraceManagerAsync.cancelMediatraceExecution(deviceSerial, null);
                }
            }, parent, "Executing Mediatrace...");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error executing the mediatrace command", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // determine whether there were any errors.
        if (mediatraceManagerResult.isError()) {
            // Error and cancel outcomes are handled as in the MSI overload: message on error,
            // nothing on cancel.
            JOptionPane.showMessageDialog(this, mediatraceManagerResult.getErrorMessage(), "Error executing the mediatrace command", JOptionPane.ERROR_MESSAGE);
        } else  if (!mediatraceManagerResult.isCancelled()) {
            if (usingSystemFlow) {
                // using system flow
                // launch the mediatrace results dialog.
                final MediatraceResultDialog resultsDialog = new MediatraceResultDialog(parent, clientServices, nfSystemController,
                        netflowSystemTopologyController, previouslySelectedFilter, mediatraceFilter, deviceSerial, systemFlow);
                resultsDialog.setData(mediatraceManagerResult.getMediatraceModel());
                resultsDialog.repaint();
                UiUtils.centerWindow(resultsDialog);

                List<FlowSegment> mediatraceSegments = new ArrayList<>();
                List<FlowSegment> flowSegments = netflowSystemTopologyController.getFlowSegments();
                MediatraceResultsProcessing processing = new MediatraceResultsProcessing();
                //  take the mediatrace results and create mediatrace segments
                mediatraceSegments.addAll(processing.createMediatraceSegments(flowSegments, clientServices, mediatraceManagerResult, systemFlow,
                        nfSystemController, this, netflowSystemTopologyController));

                String legendLabel = NetFlowMediatraceSystemTopologyLegend.getLegendTitle();
                Map<String, Color> legendLabelToColorMap = NetFlowMediatraceSystemTopologyLegend.getLabelToColorMap();
                netflowSystemTopologyController.setContent(legendLabel, legendLabelToColorMap, mediatraceSegments, "Displaying Mediatrace path. Close the Mediatrace dialog to restore.");
                dialog.dispose();
                resultsDialog.setVisible(true);
            } else {
                // not using a system flow.
                // launch mediatrace results dialog
                final MediatraceResultDialog resultsDialog = new MediatraceResultDialog(parent, clientServices, deviceSerial, entry);
                resultsDialog.setData(mediatraceManagerResult.getMediatraceModel());
                resultsDialog.repaint();
                UiUtils.centerWindow(resultsDialog);
                dialog.dispose();
                resultsDialog.setVisible(true);
            }
        }
    }
}

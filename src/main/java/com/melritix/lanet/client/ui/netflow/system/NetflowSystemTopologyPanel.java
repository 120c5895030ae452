/*
 * Builds the NetFlow system topology view: the topology itself fills the centre, a command bar and
 * search bar sit above it, and separate windows hold the system flow tables. Each toolbar control
 * reads the view's NFViewSettings from the settings manager, changes it and stores it back under
 * the system view id. The panel subscribes to the system and historical controllers, and
 * update(ViewEvent) handles four things: filter preview dialogs, flow-row highlighting, opening
 * the table window, and refresh errors. The Refresh button's text is the refresh state, switching
 * between "Refresh" and "Cancel". initCommandBar must run before any event or handler that touches
 * the buttons, the search field or the tabbed table window, because it creates them.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.jidesoft.action.CommandBar;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.grid.JideTable;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.JideToggleButton;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.event.NFAvailableDataEvent;
import com.melritix.lanet.client.core.netflow.event.NFSystemViewRefreshErrorEvent;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemShowStatusMessageRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowSystemTopologySegmentEvent;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.CustomListComboBox;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.bar.ColorMappingComboSystemAction;
import com.melritix.lanet.client.ui.bar.NFFilterComboSystemAction;
import com.melritix.lanet.client.ui.bar.NFTopBottomNComboSystemAction;
import com.melritix.lanet.client.ui.customapp.DefineCustomApplicationDlg;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchBar;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchListener;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchTextField;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.ipmapping.PopupIpActionOptions;
import com.melritix.lanet.client.ui.menu.msi.MsiEndpointDialog;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.action.CurrentTimeCalendarButtonListener;
import com.melritix.lanet.client.ui.netflow.action.CurrentTimeCalendarOkButtonListener;
import com.melritix.lanet.client.ui.netflow.action.NFSystemPollIntervalListener;
import com.melritix.lanet.client.ui.netflow.device.CurrentTimeCalendarCombo;
import com.melritix.lanet.client.ui.netflow.device.ExportToCSVAction;
import com.melritix.lanet.client.ui.netflow.dialog.DisplayFilterDialog;
import com.melritix.lanet.client.ui.netflow.event.NFNewFilterDialogEvent;
import com.melritix.lanet.client.ui.netflow.event.NFShowSystemTableEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.renderer.ByteCellRenderer2;
import com.melritix.lanet.client.ui.netflow.renderer.NFPollIntervalRenderer;
import com.melritix.lanet.client.ui.netflow.renderer.NumberCellRenderer;
import com.melritix.lanet.client.ui.netflow.renderer.RightAlignedPortCellRenderer;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.status.MainStatusBarProxyListener;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.client.ui.topology.system.NFSystemTopologyRefreshListener;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetflowSystemTopologyPanel extends SystemTopologyPanel implements ViewSubscriber, ModelSubscriber, MainStatusBarProxyListener,
        FlexSearchVendor {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final long serialVersionUID = 1L;

    /**
     * Entries for the flow type combo. The first entry, "All Flow Types", is matched as a literal
     * string in the combo's item listener. The others are display names that the listener maps
     * back with FlowTechnologyType.getTypeFromDisplayName.
     */
    private static final List<String> SUPPORTED_FLOW_TECH_TYPE_NAMES;

    /**
     * Key under which this panel reads and writes its settings. Every change fetches the whole
     * NFViewSettings, changes one part and stores it back with setViewSettings.
     */
    private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);

    private final NFSystemController nfSystemController;
    private final NFHistoricalController historicalController;
    private final ObjectWrapper<Controllers> controllers;

    private DateChooserPanel dateChooserPanel = new DateChooserPanel();
    private JideButton displayFilterButton;
    private JideButton refreshFlowsButton;
    private ListExComboBox flowTypeCombo;
    /**
     * Package-private, and only assigned by createCalendarCombo. That method runs only when
     * historical flow is licensed, so otherwise this field stays null.
     */
    CurrentTimeCalendarCombo calendarCombo;
    private final NFViewSettingsManager viewSettingsManager;
    private final NFDisplayFilterClientManager displayFilterManager;
    /**
     * Built in the constructor only when license features are available. This is the frame whose
     * visibility the highlight handler checks before it changes the table selection.
     */
    private JFrame systemNetflowTableFrame;
    private JideButton showNetflowTablesButton;
    /**
     * Created in initCommandBar. This is the window that showSystemFlowTableFrame opens and that
     * the Table button toggles.
     */
    private JFrame systemNetflowTabbedFrame;
    private NFSystemTableModel nfSystemTableModel;
    private JideTable nfSystemTable;
    private NetflowSystemTopologyController netflowSystemTopologyController;
    private NFSystemDashTableModel nfSystemDashTableModel;
    private NFSystemDashTable nfSystemDashTable;
    private JideToggleButton showMsiTableButton;
    private MsiEndpointDialog msiDialog;
    private FlexSearchTextField searchTextField;

    /**
     * Non-null from the moment an error dialog is queued until that dialog's runnable finishes.
     * While it is set, later refresh error events are dropped, so only one error dialog is pending
     * at a time.
     */
    private volatile Runnable refreshErrorDialogRunnable;

    static {
        // Fixed order: the combo lists the "all" entry first, then the four specific flow
        // technologies.
        List<String> supportedFlowTechTypeNames = new ArrayList<>();
        supportedFlowTechTypeNames.add("All Flow Types");
        supportedFlowTechTypeNames.add(FlowTechnologyType.NETFLOW.getDisplayName());
        supportedFlowTechTypeNames.add(FlowTechnologyType.MEDIANET.getDisplayName());
        supportedFlowTechTypeNames.add(FlowTechnologyType.AVC.getDisplayName());
        supportedFlowTechTypeNames.add(FlowTechnologyType.NSEL.getDisplayName());

        // Wrapped as unmodifiable so the shared static list given to the combo cannot be altered
        // by any instance.
        SUPPORTED_FLOW_TECH_TYPE_NAMES = Collections.unmodifiableList(supportedFlowTechTypeNames);
    }

    public NetflowSystemTopologyPanel(NetflowSystemTopologyController topologyController, ObjectWrapper<Controllers> controllers,
            ClientServices services) {
        // The topology controller reaches the superclass as a one-element set. The null checks
        // below can only come after this call, because the super call must come first.
        super(TechnologyType.NETFLOW, Collections.singleton(topologyController), services);
        ValidationUtils.checkNull(topologyController);
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(services);

        this.setLayout(new BorderLayout());

        this.controllers = controllers;

        // Get controller objects for this server.
        this.nfSystemController = (NFSystemController) this.controllers.get(Controllers.NETFLOW_SYSTEM);
        this.netflowSystemTopologyController = (NetflowSystemTopologyController) this.controllers.get(Controllers.NETFLOW_SYSTEM_TOPOLOGY);

        this.historicalController = (NFHistoricalController) this.controllers.get(Controllers.NETFLOW_HISTORICAL);

        this.viewSettingsManager = getServices().getNFViewSettingsManager();
        this.displayFilterManager = getServices().getNFDisplayFilterManager();

        LicenseFeatures licenseFeatures = getServices().getClientLicensePropertiesService().getLicenseFeatures();
        // The flow table frame, both table models, the tables and their subscriptions are created
        // only inside this block. When no license features are available, those fields keep their
        // null values.
        if (licenseFeatures != null) {
            // System Netflow Table
            this.systemNetflowTableFrame = new JFrame("System Flow Table");
            this.systemNetflowTableFrame.setSize(900, 600);
            this.systemNetflowTableFrame.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
            // DISPOSE_ON_CLOSE releases the native window when it is closed. A later setVisible on
            // this frame makes it displayable again.
            this.systemNetflowTableFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            this.nfSystemTableModel = new NFSystemTableModel(this.getServices());
            this.nfSystemTable = new NFSystemTable(nfSystemTableModel, nfSystemController, netflowSystemTopologyController, getServices());
            // Columns are picked by position in the column model, so columns 3 and 6 get the
            // right-aligned port renderer only while the table keeps that column order.
            this.nfSystemTable.getColumnModel().getColumn(3).setCellRenderer(new RightAlignedPortCellRenderer());
            this.nfSystemTable.getColumnModel().getColumn(6).setCellRenderer(new RightAlignedPortCellRenderer());
            // Builds a new popup menu on each right click, using the row under the pointer, so the
            // menu always reflects the flow that was clicked.
            this.nfSystemTable.addMouseListener(new MouseInputAdapter() {

                // Finds the source and destination IP columns by their "Src IP" and "Dst IP"
                // identifiers rather than by index. It returns null when the click is on any other
                // column, which tells the caller to leave out the IP menu items.
                private IpAddress getIpAddress(Point p) {
                    int row = nfSystemTable.rowAtPoint(p);
                    int column = nfSystemTable.columnAtPoint(p);
                    int srcCol = nfSystemTable.getColumnModel().getColumnIndex("Src IP");
                    int dstCol = nfSystemTable.getColumnModel().getColumnIndex("Dst IP");

                    // make sure we are on one of the IP columns (src or dst)
                    if ((column != srcCol) && (column != dstCol)) {
                        return null;
                    }

                    // get the relevant bean and return the IP address from it
                    NFIpAddressBean nfIpAddressBean = (NFIpAddressBean) nfSystemTable.getValueAt(row, column);
                    return nfIpAddressBean.getIpAddress();
                }

                // The view row under the pointer is converted to a model row before the flow is
                // looked up, because sorting or filtering the table can change row order. Without
                // that conversion, the wrong flow would be traced.
                private JMenuItem createMediatrace(Point p) {
                    int row = nfSystemTable.rowAtPoint(p);
                    SystemFlow systemFlow = nfSystemTableModel.getFlowAtRow(nfSystemTable.convertRowIndexToModel(row));

                    JMenuItem item = new JMenuItem("Execute Mediatrace");

                    // Builds a new SystemFlow that pairs the clicked flow with the devices the
                    // model associates with it. This, plus the related flows of the same model
                    // row, is what the Mediatrace dialog action receives.
                    SystemFlow newSystemFlow = new SystemFlow(systemFlow, nfSystemTableModel.getDevicesForFlow(systemFlow));

                    List<SystemFlow> relatedSystemFlows = nfSystemTableModel.getRelatedSystemFlows(nfSystemTable.convertRowIndexToModel(row));
                    MediatraceDialogAction action = new MediatraceDialogAction(services, nfSystemController, netflowSystemTopologyController,
                            newSystemFlow, relatedSystemFlows, systemNetflowTableFrame);
                    item.addActionListener(action);
                    return item;
                }

                private JMenuItem createCustomApplicationItem(Point p) {
                    int row = nfSystemTable.rowAtPoint(p);
                    // The flow is captured when the menu is built, not when the item is chosen.
                    // The dialog therefore always uses the row that was right-clicked.
                    final SystemFlow systemFlow = nfSystemTableModel.getFlowAtRow(nfSystemTable.convertRowIndexToModel(row));

                    final JMenuItem item = new JMenuItem("Define Custom Application Based on Flow...");
                    item.addActionListener(new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            IpAddressRange ipAddressRange = null;
                            Port port = null;

                            IpAddress destinationIp = systemFlow.getDestinationIpAddressBean().getIpAddress();
                            // A port is kept only if ProtocolApplication accepts it for the flow's
                            // protocol number. Otherwise -1 marks it as unusable in the branch
                            // chain below.
                            int destinationPort = ProtocolApplication.isValidPort(systemFlow.getProtocolIndex(), systemFlow.getDestPort())
                                    ? systemFlow.getDestPort()
                                    : -1;

                            IpAddress sourceIp = systemFlow.getSourceIpAddressBean().getIpAddress();
                            int sourcePort = ProtocolApplication.isValidPort(systemFlow.getProtocolIndex(), systemFlow.getSrcPort())
                                    ? systemFlow.getSrcPort()
                                    : -1;

                            // Null when the flow's protocol number has no StandardIpProtocol
                            // constant. A Port can then never be built, even if the port number
                            // itself is valid.
                            StandardIpProtocol ipProtocol = StandardIpProtocol.getEnumOrNullForValue(systemFlow.getProtocolIndex());

                            // Branches are tried in order: destination IP with port, source IP
                            // with port, destination IP alone, source IP alone, destination port
                            // alone, source port alone. For example, if the destination address is
                            // not IPv4 compatible but the source is, and the source port is valid
                            // for a known protocol, the second branch supplies the source address
                            // and source port.
                            if (destinationIp != null && destinationIp.isIpv4Compatible() && destinationPort != -1 && ipProtocol != null) {
                                ipAddressRange = IpAddressRange.newIpAddressInstance(destinationIp);
                                port = new Port(destinationPort, ipProtocol);
                            } else if (sourceIp != null && sourceIp.isIpv4Compatible() && sourcePort != -1 && ipProtocol != null) {
                                ipAddressRange = IpAddressRange.newIpAddressInstance(sourceIp);
                                port = new Port(sourcePort, ipProtocol);
                            } else if (destinationIp != null && destinationIp.isIpv4Compatible()) {
                                ipAddressRange = IpAddressRange.newIpAddressInstance(destinationIp);
                            } else if (sourceIp != null && sourceIp.isIpv4Compatible()) {
                                ipAddressRange = IpAddressRange.newIpAddressInstance(sourceIp);
                            } else if (destinationPort != -1 && ipProtocol != null) {
                                port = new Port(destinationPort, ipProtocol);
                            } else if (sourcePort != -1 && ipProtocol != null) {
                                port = new Port(sourcePort, ipProtocol);
                            }

                            // If no branch matched, both the range and the port are still null,
                            // and the dialog opens with neither prefilled.
                            DefineCustomApplicationDlg.showDialog(services.getClientActions().getMainFrame(), services, ipAddressRange, port);
                        }
                    });

                    return item;

                }

                // Create menu for IP (and submenu for RDNS)
                private void createIpAddressMenuItems(IpAddress ipAddress, JPopupMenu popup) {
                    boolean isIpv4Address = ipAddress.getVersion().equals(IpAddress.IpAddressVersion.IPV4);
                    boolean isIpv6Address = ipAddress.getVersion().equals(IpAddress.IpAddressVersion.IPV6);

                    if (isIpv4Address || isIpv6Address) {
                        PopupIpActionOptions options = new PopupIpActionOptions(SwingUtilities.getWindowAncestor(nfSystemTable), popup, null,
                                services);
                        String addressString;
                        if (isIpv6Address) {
                            addressString = ((Ipv6Address) ipAddress).format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
                        } else {
                            addressString = ipAddress.format();
                        }
                        options.addItems(addressString);
                        popup.addSeparator();
                    }
                }

                // The export action receives the whole table model, the client preferences and a
                // dialog title. The clicked component is passed as the component to focus for the
                // action.
                private JMenuItem createGenerateCsvItem(Component c) {
                    JMenuItem item = new JMenuItem("Export Flow Data");
                    String title = "Export Flow Data";
                    ExportToCSVAction action = new ExportToCSVAction(services.getClientPreferences(), nfSystemTableModel, title);
                    action.setComponentToFocus(c);
                    item.addActionListener(action);

                    return item;
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only right clicks are handled. Items are added in this order: Mediatrace,
                    // custom application, separator, IP items only over an IP cell, then CSV
                    // export.
                    if (SwingUtilities.isRightMouseButton(e)) {
                        // Create the popup menu
                        JPopupMenu popup = new JPopupMenu();

                        // Add the item for Mediatrace
                        JMenuItem mediatraceItem = createMediatrace(e.getPoint());
                        popup.add(mediatraceItem);

                        // Define Custom Application
                        popup.add(createCustomApplicationItem(e.getPoint()));

                        MenuUtils.addSeparator(popup);

                        IpAddress ipAddress = getIpAddress(e.getPoint());
                        if (ipAddress != null) {
                            MenuUtils.addSeparator(popup);
                            createIpAddressMenuItems(ipAddress, popup);
                            MenuUtils.addSeparator(popup);
                        }

                        // Generate CSV
                        if (services.getClientLicensePropertiesService().getLicenseFeatures() != null
                                && services.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported()) {
                            JMenuItem exportItem = createGenerateCsvItem(e.getComponent());
                            popup.add(exportItem);
                        }

                        // The popup is anchored at the click coordinates relative to the component
                        // that received the click.
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
            // The main flow table is the "All" tab's content, and its scroll pane is then also
            // passed to the split pane below.
            final JideScrollPane jsp = new JideScrollPane(this.nfSystemTable);
            final JideTabbedPane sys = new JideTabbedPane();
            sys.add(jsp, "All");
            this.nfSystemDashTableModel = new NFSystemDashTableModel();
            this.nfSystemDashTable = new NFSystemDashTable(this.nfSystemDashTableModel);
            // In the summary table, column 1 is shown in byte units and column 2 as formatted
            // numbers.
            nfSystemDashTable.getColumnModel().getColumn(1).setCellRenderer(new ByteCellRenderer2());
            nfSystemDashTable.getColumnModel().getColumn(2).setCellRenderer(new NumberCellRenderer());
            final JideScrollPane jsp2 = new JideScrollPane(this.nfSystemDashTable);

            // The summary table sits above the full flow table. The divider starts 150 pixels from
            // the top and can be collapsed with one click.
            final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jsp2, jsp);
            splitPane.setOneTouchExpandable(true);
            splitPane.setDividerLocation(150);

            // A shared minimum size of 50 by 100 limits how far the divider can be dragged over
            // either pane.
            final Dimension minimumSize = new Dimension(50, 100);
            jsp.setMinimumSize(minimumSize);
            jsp2.setMinimumSize(minimumSize);

            this.systemNetflowTableFrame.add(splitPane);

            this.nfSystemTableModel.addTableModelListener(new NFSystemTableModelListener());

            // Both table models subscribe to the system controller themselves, so they receive
            // flow data directly rather than through this panel.
            this.nfSystemController.addSubscriber(nfSystemTableModel);
            this.nfSystemController.addSubscriber(nfSystemDashTableModel);
        }

        // The topology component comes from the controller passed to the constructor, not from the
        // one looked up in the controller wrapper.
        this.add(topologyController.getTopology(), BorderLayout.CENTER);

        // register as a view subscriber so that we get events from the
        // controller
        this.nfSystemController.addSubscriber(this);
        this.nfSystemController.addSubscriber(new NFSystemTopologyRefreshListener(this));
        this.historicalController.addSubscriber(this);

        // Asks once at construction for the historical data range. The calendar popup repeats the
        // request every time it opens.
        requestAvailableData();
    }

    @Override
    public void initCommandBar(SystemTopologyButtonSynchronizer buttonSynchronizer) {
        ValidationUtils.checkNull(buttonSynchronizer);

        CommandBar commandBar = super.createCommandBar(buttonSynchronizer);

        // Button for show the system Netflow Table
        ActionBean bean = new ActionBean();
        bean.setName("Table");
        bean.setShortDescription("Table");
        bean.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showSystemFlowTableFrame();
            }
        });
        showNetflowTablesButton = new JideButton(bean);

        // Tabbed flow table frame
        systemNetflowTabbedFrame = new JFrame("System Flow Table");
        systemNetflowTabbedFrame.setSize(900, 600);
        systemNetflowTabbedFrame.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        systemNetflowTabbedFrame
                .add(new NFSystemTablesPanel(this.nfSystemController, this.netflowSystemTopologyController, this.getServices()));
        // Closing the window clears the Table button's selected state, so the button stays in step
        // with the window.
        systemNetflowTabbedFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                showNetflowTablesButton.setSelected(false);
            }
        });

        // Add to the command bar
        commandBar.add(showNetflowTablesButton);
        commandBar.addSeparator();

        refreshFlowsButton = new JideButton(
                new ActionBean().setName("Refresh")
                        .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_flows.png"))
                        .setShortDescription("Refresh").setActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // The button text holds the refresh state. "Refresh" starts a
                                // refresh and switches the text to "Cancel". "Cancel" stops the
                                // refresh and switches back. refreshCompleted also resets the text
                                // when a refresh ends.
                                String buttonText = refreshFlowsButton.getText();
                                if ("Refresh".equals(buttonText)) {
                                    // Before the refresh request is sent, the search text is
                                    // recorded in history, saved into the view settings, and the
                                    // settings are marked refreshed. The refresh therefore runs
                                    // with the current search string.
                                    searchTextField.updateHistory();
                                    updateSearchString();
                                    NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
                                    viewSettings.setViewRefreshed();
                                    viewSettingsManager.setViewSettings(viewId, viewSettings);

                                    // Switches the button to "Cancel" and clears the topology
                                    // before the request goes out. A refresh that fails to start
                                    // would leave the button showing "Cancel".
                                    doRefreshedDisplay();

                                    // Sends the refresh with the time service's current time, not
                                    // the local clock, so the request follows any time the service
                                    // adjusts.
                                    NFViewUtils.refreshSystemView(getClass().getName(),
                                            NetflowSystemTopologyPanel.this.getServices(), nfSystemController,
                                            getServices().getTimeService().getCurrentTimeMillis(), false);
                                } else if ("Cancel".equals(buttonText)) {
                                    doCanceledDisplay();
                                    NFViewUtils.cancelSystemViewRefresh(getClass().getName(),
                                            nfSystemController);
                                }
                            }
                        }));
        commandBar.add(refreshFlowsButton);
        commandBar.addSeparator();

        // flow type
        commandBar.add(createFlowTypeCombo());

        commandBar.add(Box.createHorizontalStrut(4));

        // time
        LicenseFeatures licenseFeatures = getServices().getClientLicensePropertiesService().getLicenseFeatures();
        // The date and time picker is added only for licenses with historical flow. Here the
        // license features are used without a null check.
        if (licenseFeatures.isHistoricalFlowSupported()) {
            commandBar.add(createCalendarCombo());
        }

        commandBar.add(Box.createHorizontalStrut(4));

        // polling interval
        Box pollIntervalBox = Box.createHorizontalBox();
        pollIntervalBox.add(createPollIntervalCombo());
        commandBar.add(pollIntervalBox);

        commandBar.addSeparator();

        final ClientActions clientActions = getServices().getClientActions();

        // flow records filter
        displayFilterButton = new JideButton(new ActionBean()
                .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_display.png"))
                .setShortDescription("Configure Flow Display Filters").setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The dialog opens on the filter currently selected for this view and
                        // works on a copy of the filter repository set.
                        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
                        UUID selectedFilterUuid = viewSettings.getSelectedDisplayFilterUuid();
                        DisplayFilterDialog.showDialog(SdfUiUtils.getParentFrame(NetflowSystemTopologyPanel.this), true, selectedFilterUuid,
                                displayFilterManager.getRepositorySetCopy(), viewId, null, getServices());
                    }
                }));
        commandBar.add(displayFilterButton);

        final ListExComboBox displayFilterCombo = new CustomListComboBox();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        UUID selectedFilterUuid = viewSettings.getSelectedDisplayFilterUuid();
        // The filter's name, looked up from its saved UUID, becomes the combo's initial selection
        // among the sorted filter names.
        String selectedDisplayFilter = displayFilterManager.getFilterName(selectedFilterUuid);
        DisplayFilterUiUtilities2.initializeComboBox(displayFilterCombo, "Select a Display Filter",
                displayFilterManager.getSortedFilterNameList(), selectedDisplayFilter);
        // Selection changes go to NFFilterComboSystemAction, which receives this panel, the combo
        // and the system controller.
        displayFilterCombo
                .setAction(new NFFilterComboSystemAction(getServices(), nfSystemController, this, displayFilterCombo));
        commandBar.add(displayFilterCombo);

        commandBar.addSeparator();

        // Top/Bottom N records combo
        final ListExComboBox topBottomNCombo = new CustomListComboBox();
        topBottomNCombo.setEditable(false);
        topBottomNCombo.setAction(new NFTopBottomNComboSystemAction(getServices(), nfSystemController, this, topBottomNCombo));
        // The prototype string sizes the combo for its widest expected label. Fixing the minimum
        // size to the preferred size stops the command bar from shrinking it below that.
        topBottomNCombo.setPrototypeDisplayValue("Bottom 200  ");
        topBottomNCombo.setMinimumSize(topBottomNCombo.getPreferredSize());
        Box topBottomNComboBox = Box.createHorizontalBox();
        topBottomNComboBox.add(topBottomNCombo);
        commandBar.add(topBottomNComboBox);

        commandBar.addSeparator();

        // color mapping button
        JideButton colorMappingButton = new JideButton(new ActionBean()
                .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/color_mapping.png"))
                .setShortDescription("Color Mapping Configuration").setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The color mapping dialog opens only when requireCapabilities confirms
                        // the MANAGE_FLOW_FILTERS capability for the main frame.
                        if (clientActions.requireCapabilities(clientActions.getMainFrame(), Capability.MANAGE_FLOW_FILTERS)) {
                            getServices().getClientActions().handleShowNeflowColorMappingDialog(
                                    SdfUiUtils.getParentFrame(NetflowSystemTopologyPanel.this), viewId, null);
                        }
                    }
                }));
        commandBar.add(colorMappingButton);

        // Color mapping selector
        EnumSet<ColorMappingType> colorMappingTypes = EnumSet.allOf(ColorMappingType.class);
        ListExComboBox colorMappingCombo = new CustomListComboBox(colorMappingTypes.toArray());
        colorMappingCombo.setToolTipText("Select a Color Mapping");
        colorMappingCombo.setEditable(false);
        colorMappingCombo.setRenderer(Renderers.getLabeledListCellRenderer());
        colorMappingCombo.setPrototypeDisplayValue(ColorMappingType.DISPLAY_FILTER.getDisplayName() + "  ");
        colorMappingCombo.setMinimumSize(colorMappingCombo.getPreferredSize());
        colorMappingCombo
                .setAction(new ColorMappingComboSystemAction(getServices(), nfSystemController, this, colorMappingCombo));
        Box colorMappingComboBox = Box.createHorizontalBox();
        colorMappingComboBox.add(colorMappingCombo);
        commandBar.add(colorMappingComboBox);

        // A vertical JideBoxLayout stacks the command bar above the search bar, and FIX keeps each
        // at its preferred height.
        JPanel commandBarPanel = new JPanel();
        commandBarPanel.setLayout(new JideBoxLayout(commandBarPanel, JideBoxLayout.Y_AXIS));
        commandBarPanel.add(commandBar, JideBoxLayout.FIX);

        commandBarPanel.add(this.createFlexSearchBar(), JideBoxLayout.FIX);

        this.add(commandBarPanel, BorderLayout.NORTH);
    }

    /**
     * Works on the tabbed frame from initCommandBar. It shows the window, restores it if
     * minimized, then raises it above other windows.
     */
    private void showSystemFlowTableFrame() {
        LOGGER.debug("Show systen flow table frame.");
        systemNetflowTabbedFrame.setVisible(true);
        if (systemNetflowTabbedFrame.getState() == Frame.ICONIFIED) {
            systemNetflowTabbedFrame.setState(Frame.NORMAL);
        }
        systemNetflowTabbedFrame.toFront();
    }

    /**
     * Copies the search field's text into the view settings. Callers run it before a refresh, so
     * the stored search string matches what is typed.
     */
    private void updateSearchString() {
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);

        viewSettings.setSearchString(searchTextField.getText());

        viewSettingsManager.setViewSettings(viewId, viewSettings);
    }

    /**
     * Creates the search bar and keeps its text field in searchTextField. Until this runs,
     * getSearchString returns an empty string.
     */
    private JMenuBar createFlexSearchBar() {
        FlexSearchBar flexSearchBar = new FlexSearchBar(this.getServices(), false);

        this.searchTextField = flexSearchBar.getTextField();

        this.searchTextField.addFlexSearchListener(new FlexSearchListener() {
            @Override
            public void enterKeyPushed(String flexSearchString) {
                // Pressing Enter always saves the search string. In the "Refresh" state it records
                // history and marks the view refreshed, but sends no refresh request here. In the
                // "Cancel" state it stops the running refresh and resets the button.
                updateSearchString();
                String buttonText = refreshFlowsButton.getText();
                if ("Refresh".equals(buttonText)) {
                    searchTextField.updateHistory();
                    NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
                    viewSettings.setViewRefreshed();
                    viewSettingsManager.setViewSettings(viewId, viewSettings);
                } else if ("Cancel".equals(buttonText)) {
                    doCanceledDisplay();
                    NFViewUtils.cancelSystemViewRefresh(getClass().getName(), nfSystemController);
                }
            }
        });

        return flexSearchBar;
    }

    /**
     * A segment event with a new random UUID and a false flag is published to the controller's
     * model subscribers as the signal to clear the topology.
     */
    private void fireClearTopologyEvent() {
        // event to clear the topology ... notify the controller
        ModelEvent clearEvent = new NetflowSystemTopologySegmentEvent(this, UUID.randomUUID(), false);
        nfSystemController.updateModelSubscribers(clearEvent);
    }

    /**
     * Sends the available-data command asynchronously on the historical controller. The reply
     * arrives later as a model event to subscribers, including this panel.
     */
    private void requestAvailableData() {
        NFRequest request = new NFRequest(getClass().getName(), NFCommands.HISTORICAL_AVAILABLE_DATA);
        this.historicalController.executeAsync(request);
    }

    @Override
    public void update(ViewEvent event) {
        if (event instanceof NFNewFilterDialogEvent) {
            NFNewFilterDialogEvent newFilterEvent = (NFNewFilterDialogEvent) event;

            // Acts only for previews aimed at the system view. The filter button shows as selected
            // while showDialog runs and is cleared after it returns.
            if (newFilterEvent.getViewId().equals(NFViewId.getInstance(NFViewId.Type.SYSTEM))
                    && newFilterEvent.getType().equals(NFViewEvents.DISPLAY_FILTER_DIALOG_NEW_FILTER_PREVIEW)) {
                this.displayFilterButton.setSelected(true);
                NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
                UUID selectedFilterUuid = viewSettings.getSelectedDisplayFilterUuid();
                DisplayFilterDialog.showDialog(SdfUiUtils.getParentFrame(this), true, newFilterEvent.getDisplayFilterUuid(),
                        selectedFilterUuid, newFilterEvent.getRepositorySet(), viewId, null, getServices());
                this.displayFilterButton.setSelected(false);
            }
        }

        else if (event instanceof SystemFlowsHighlightViewEvent) {
            final SystemFlowsHighlightViewEvent sfhve = (SystemFlowsHighlightViewEvent) event;
            // A null or empty set of flow ids does nothing, so the current table selection is
            // kept.
            Set<UUID> flowIds = sfhve.getFlowIds();

            if ((flowIds != null) && (flowIds.size() > 0)) {
                // Model row indexes are converted to view indexes immediately, before the
                // selection is queued, because sorting means model and view order can differ.
                List<Integer> rowIndexesForFlowIds = nfSystemTableModel.getFlowIdsRowIndexes(flowIds);

                List<Integer> rowIndexesForFlowIdsAdjusted = new ArrayList<Integer>();
                for (Integer rowIndex : rowIndexesForFlowIds) {
                    rowIndexesForFlowIdsAdjusted.add(nfSystemTable.convertRowIndexToView(rowIndex));
                }

                final List<Integer> rowIndexesForFlowIdsAdjusted2 = rowIndexesForFlowIdsAdjusted;

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The selection is changed only when the flow table frame is showing.
                        // Events that arrive while it is hidden have no effect on the table.
                        if (systemNetflowTableFrame.isShowing()) {
                            ListSelectionModel sm = nfSystemTable.getSelectionModel();
                            Integer index = null;

                            if (sfhve.isSelected()) {
                                if (sm != null) {
                                    sm.clearSelection();
                                    if ((rowIndexesForFlowIdsAdjusted2 != null) && (rowIndexesForFlowIdsAdjusted2.size() > 0)) {
                                        // Selecting the first index replaces the selection, and
                                        // the loop then adds every index, the first one again
                                        // included. The selection ends as exactly the rows of the
                                        // given flows, for example view rows 4 and 9 for two flow
                                        // ids.
                                        index = rowIndexesForFlowIdsAdjusted2.get(0);
                                        if (index != null) {
                                            sm.setSelectionInterval(index, index);
                                        }
                                        for (Integer rowId : rowIndexesForFlowIdsAdjusted2) {
                                            index = rowId;
                                            if (rowId != null) {
                                                sm.addSelectionInterval(index, index);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A deselect event clears both the controller's selected flows and
                                // the table's row selection.
                                netflowSystemTopologyController.clearSelectedFlows();
                                sm.clearSelection();
                            }
                        }
                    }
                });
            }
        }

        else if (event instanceof NFShowSystemTableEvent) {
            // Selects the Table button and opens the tabbed window, then queues a highlight event
            // for the selected flows. That event goes back through the controller to view
            // subscribers, including this panel's highlight branch.
            final NFShowSystemTableEvent showSystemTableEvent = (NFShowSystemTableEvent) event;
            final Set<UUID> selectedFlowIds = showSystemTableEvent.getSelectedFlowIds();

            // If the flow table view is not selected, select it now
            showNetflowTablesButton.setSelected(true);

            showSystemFlowTableFrame();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Fire an event to highlight and display the flows
                    SystemFlowsHighlightViewEvent highlightFlowsEvent = new SystemFlowsHighlightViewEvent(
                            showSystemTableEvent.getSource(), selectedFlowIds, true, true);
                    nfSystemController.updateViewSubscribers(highlightFlowsEvent);
                }
            };
            SwingUtilities.invokeLater(runnable);
        }

        else if (event instanceof NFSystemViewRefreshErrorEvent) {
            NFSystemViewRefreshErrorEvent errorEvent = (NFSystemViewRefreshErrorEvent) event;
            List<Throwable> errorList = errorEvent.getErrorList();
            // Only the first error in the list is reported. An empty list reports a null
            // throwable, which leads to the "unknown error" message.
            final Throwable throwable = errorList.isEmpty() ? null : errorList.get(0);

            // There's a possible race condition where we will repeated error messages.
            // This gives us a de facto lock in order to avoid seeing more than one.
            if (this.refreshErrorDialogRunnable != null) {
                return;
            }

            this.refreshErrorDialogRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Interface filter resolution failures get a message built from the
                        // exception, shown as information. A report timeout gets a fixed retry
                        // message. A null throwable gets a generic message, and anything else
                        // shows the throwable's own message.
                        if (throwable instanceof InterfaceFilterResolutionException) {
                            String message = DisplayFilterUiUtilities
                                    .getInterfaceFilterResolutionExceptionStatusMessage((InterfaceFilterResolutionException) throwable);

                            JOptionPane.showMessageDialog(UiUtils.getParentFrame(NetflowSystemTopologyPanel.this), message,
                                    "Error Refreshing System View", JOptionPane.INFORMATION_MESSAGE);
                        } else if (throwable instanceof ReportExecutionException
                                && (ReportExecutionException.Type.TIMED_OUT.equals(((ReportExecutionException) throwable).getType()))) {
                            String message = "System View refresh timed out. Please try again later.";

                            JOptionPane.showMessageDialog(UiUtils.getParentFrame(NetflowSystemTopologyPanel.this), message,
                                    "Error Refreshing System View", JOptionPane.ERROR_MESSAGE);
                        } else if (throwable == null) {
                            String message = "An unknown error occurred.";

                            JOptionPane.showMessageDialog(UiUtils.getParentFrame(NetflowSystemTopologyPanel.this), message,
                                    "Error Refreshing System View", JOptionPane.ERROR_MESSAGE);
                        } else {
                            String message = throwable.getMessage();

                            JOptionPane.showMessageDialog(UiUtils.getParentFrame(NetflowSystemTopologyPanel.this), message,
                                    "Error Refreshing System View", JOptionPane.ERROR_MESSAGE);
                        }
                    } finally {
                        // Clearing the guard in finally lets the next error show, even if building
                        // or showing this dialog throws. Because showMessageDialog blocks until
                        // the dialog is closed, the guard holds while the dialog is open.
                        NetflowSystemTopologyPanel.this.refreshErrorDialogRunnable = null;
                    }
                }
            };

            SwingUtilities.invokeLater(this.refreshErrorDialogRunnable);
        }
    }

    /**
     * Each selection change writes a set of flow technology definitions to the view settings. "All
     * Flow Types" adds every defined type. Any other name is mapped to its type's definition. If
     * the name or the definition cannot be resolved, the method returns and the settings stay
     * unchanged.
     */
    private ListExComboBox createFlowTypeCombo() {
        this.flowTypeCombo = new ListExComboBox();
        DisplayFilterUiUtilities2.initializeComboBox(flowTypeCombo, "Select a Flow Type", SUPPORTED_FLOW_TECH_TYPE_NAMES,
                null);
        this.flowTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                HashSet<FlowTechnologyTypeDefinition> flowTypes = new HashSet<>();

                String selectedTypeName = (String) e.getItem();

                if ("All Flow Types".equals(selectedTypeName)) {
                    flowTypes.addAll(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions());
                } else {
                    FlowTechnologyType flowTechnologyType = FlowTechnologyType.getTypeFromDisplayName(selectedTypeName);
                    if (flowTechnologyType == null) {
                        return;
                    }

                    FlowTechnologyTypeDefinition flowType = flowTechnologyType.getDefinition();
                    if (flowType == null) {
                        return;
                    }
                    flowTypes.add(flowType);
                }

                NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
                viewSettings.setSelectedFlowTechnologyTypes(flowTypes);
                viewSettingsManager.setViewSettings(viewId, viewSettings);
            }
        });

        return this.flowTypeCombo;
    }

    /**
     * The spinner shows 12-hour time with seconds and AM/PM, starts at the time service's current
     * date, and is held at a height of 20 pixels. Overwrite mode replaces characters as the user
     * types.
     */
    private JComponent createCalendarCombo() {
        DateSpinner timeSpinner = new DateSpinner("hh:mm:ssa", getServices().getTimeService().getCurrentDate());
        Dimension spinnerSize = new Dimension(timeSpinner.getWidth(), 20);
        timeSpinner.setPreferredSize(spinnerSize);
        timeSpinner.setOverwriteMode(true);

        this.calendarCombo = new CurrentTimeCalendarCombo(getServices().getTimeService(), dateChooserPanel, timeSpinner);

        // A click anywhere in the combo's editor opens the calendar popup, not just a click on the
        // arrow.
        this.calendarCombo.getEditor().getEditorComponent().addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                calendarCombo.showPopup();
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });

        // Each time the popup is about to open, the available historical data range is requested
        // again.
        this.calendarCombo.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                requestAvailableData();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        // Separate listeners handle the "Current Time" and "OK" buttons inside the calendar popup.
        // Both receive the combo and the services.
        JButton currentTimeButton = new JButton("Current Time");
        currentTimeButton.addActionListener(new CurrentTimeCalendarButtonListener(calendarCombo, getServices()));
        this.calendarCombo.setCurrentTimeButton(currentTimeButton);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new CurrentTimeCalendarOkButtonListener(calendarCombo, getServices()));
        this.calendarCombo.setOkButton(okButton);

        this.calendarCombo.setMinimumSize(this.calendarCombo.getPreferredSize());

        // The combo is enabled only when historical flow is supported. If the license features are
        // null, the enabled state is left unchanged.
        LicenseFeatures licenseFeatures = getServices().getClientLicensePropertiesService().getLicenseFeatures();
        if (licenseFeatures != null) {
            this.calendarCombo.setEnabled(licenseFeatures.isHistoricalFlowSupported());
        }

        return this.calendarCombo;
    }

    /**
     * Lists every NFPollIntervals value and starts on DEVICE_INTERVAL. The listener is attached
     * before the items are added and selected, so it also receives item events fired by that
     * initial setup.
     */
    private JComponent createPollIntervalCombo() {
        ListExComboBox combo = new CustomListComboBox();
        combo.addItemListener(new NFSystemPollIntervalListener(getServices()));
        combo.setEditable(false);
        combo.setRenderer(new NFPollIntervalRenderer());
        for (NFPollIntervals interval : NFPollIntervals.values()) {
            combo.addItem(interval);
        }
        combo.setPrototypeDisplayValue(NFPollIntervals.DEVICE_INTERVAL.getDisplayName() + "  ");
        combo.setMinimumSize(combo.getPreferredSize());
        combo.setSelectedItem(NFPollIntervals.DEVICE_INTERVAL);

        return combo;
    }

    /**
     * Puts the button back into its "Refresh" state once a refresh has finished.
     */
    public void refreshCompleted() {
        this.refreshFlowsButton.setText("Refresh");
    }

    /**
     * Resets only the button text. Stopping the refresh itself is the caller's job, done through
     * NFViewUtils.
     */
    public void doCanceledDisplay() {
        this.refreshFlowsButton.setText("Refresh");
    }

    /**
     * Switches the button to "Cancel" and clears the topology, so results from the earlier refresh
     * are gone before new data arrives.
     */
    public void doRefreshedDisplay() {
        this.refreshFlowsButton.setText("Cancel");

        // send an event

        this.fireClearTopologyEvent();
    }

    @Override
    public void update(ModelEvent event) {

        if (event instanceof NFAvailableDataEvent) {
            NFAvailableDataEvent event1 = (NFAvailableDataEvent) event;
        }
    }

    @Override
    public void statusMessageSourceChanged(StatusMessageSource previousSource, StatusMessageSource newSource) {
        if (newSource == StatusMessageSource.NETFLOW_SYSTEM_VIEW) {
            nfSystemController.executeSync(new NFSystemShowStatusMessageRequest(this.getClass().getName()));
        }
    }

    @Override
    public String getSearchString() {
        if (this.searchTextField != null) {
            return this.searchTextField.getText();
        }
        return "";
    }

    @Override
    public void setSearchString(String flexSearchString) {
        if (flexSearchString == null) {
            flexSearchString = "";
        }

        this.searchTextField.setText(flexSearchString);
        this.searchTextField.updateAndExecute();
    }
}

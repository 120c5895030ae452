/*
 * Builds the right-click menu for the IP SLA system topology view, choosing entries by the kind of
 * graph element under the mouse. The public populateMenu checks the element's type and hands the
 * popup to one overload each for devices, interfaces, test endpoints, test segments, or anything
 * else. Each overload appends to the popup it is given. Devices and interfaces get an IP SLA
 * submenu assembled by the shared add helpers, but only when the router reports an IP SLA command
 * type of MONITOR or NORMAL. The entries' listeners do their work later, through the client
 * services, when the user picks them, and the licence flag read once at construction greys out the
 * device submenus and several single entries.
 */
package com.melritix.lanet.client.ui.ipsla.system;

import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.IpslaSegment;
import com.melritix.lanet.client.core.topology.graph.node.IpSlaTerminalNode;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.gno.GenericNetworkObjectDialog;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportPopupAction;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSortOrder;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaTSReportSelection;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectShapeType;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class IpslaSystemTopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>>
{

    private final HierarchyMonitorModel monitorModel;

    /**
     * Selection context passed through to the quick-test dialog when that item is chosen.
     */
    private final BasicSelectionContext<Set> topologySelectionManager;
    private final SelectionManager selectionManager;
    private final TechnologyTabSelectionManager techTabSelectionManager;
    /**
     * Read once from the licence features in the constructor and held for the handler's lifetime.
     */
    private final boolean ipslaEnabled;

    /**
     * Config manager given by the caller and used for device settings and host names;
     * network-object creation instead fetches the local config manager from the services.
     */
    private final SdfConfigManager configManager;

    /**
     * Layout of generic network objects keyed by object id; a newly created object is positioned
     * in it at the popup's layout location.
     */
    private final VertexLayout<Object, Object, GenericNetworkObjectId> genericNetworkObjectLayout;

    private final ClientServices services;

    private final NetworkTopology topology;

    private final IpslaClientActions ipslaClientActions;


    public IpslaSystemTopologyPopupHandler(ClientServices services, HierarchyMonitorModel monitorModel, NetworkTopology topology,
                                           BasicSelectionContext<Set> topologySelectionManager, SelectionManager selectionManager,
                                           TechnologyTabSelectionManager techTabSelectionManager,
                                           SdfConfigManager configManager, LicenseFeatures licenseFeatures,
                                           VertexLayout<Object, Object, GenericNetworkObjectId> genericNetworkObjectLayout)
    {
        this.services = services;
        this.topology = topology;
        // Fetched once here and reused by the responder and system-tests actions, while other
        // actions fetch it from services again at click time.
        this.ipslaClientActions = services.getIpslaClientActions();

        this.monitorModel = monitorModel;
        this.topologySelectionManager = topologySelectionManager;
        this.selectionManager = selectionManager;
        this.techTabSelectionManager = techTabSelectionManager;
        this.ipslaEnabled = licenseFeatures.isIpSlaEnabled();
        this.configManager = configManager;
        this.genericNetworkObjectLayout = genericNetworkObjectLayout;
    }


    @Override
    public void populateMenu(JungMouseContext<Object, Object> context, JPopupMenu popup)
    {
        // The type checks run in this order and the first match wins; an element of none of these
        // types, null included, gets only the generic Reports submenu.
        final Object element = context.getGraphElementObject();
        if (element instanceof DeviceSerial) {
            this.populateMenu(context, (DeviceSerial) element, popup);
        }
        else if (element instanceof InterfaceId) {
            populateMenu(context, (InterfaceId) element, popup);
        }
        else if (element instanceof IpSlaTerminalNode) {
            populateMenu(context, (IpSlaTerminalNode) element, popup);
        }
        else if (element instanceof IpslaSegment) {
            populateMenu(context, (IpslaSegment) element, popup);
        }
        else {
            populateMenu(popup);
        }
    }


    /**
     * Any command type other than MONITOR or NORMAL, null included, makes this false, and then the
     * device or interface gets no IP SLA submenu at all.
     */
    private boolean isIpSlaCapable(DeviceSerial deviceSerial)
    {
        final RouterMonitorModel model = monitorModel.getRouter(deviceSerial);
        final IpSlaCommandType type = model.getDeviceInfo().getIpSlaType();
        final boolean isCapable = IpSlaCommandType.MONITOR == type || IpSlaCommandType.NORMAL == type;
        return isCapable;
    }

    protected void populateMenu(JungMouseContext context, final DeviceSerial deviceSerial, JPopupMenu popup)
    {
        if (isIpSlaCapable(deviceSerial)) {
            // A separator is added only when something is already in the popup, so an empty popup
            // does not begin with one.
            if (popup.getComponentCount() > 0) {
                popup.addSeparator();
            }
            // A device has no interface address, so the quick-test dialog gets a null address
            // here.
            final String interfaceIP = null;

            JMenu ipslaMenu = new JMenu(MenuStrings.IpSla.IP_SLA);
            addIpSLaPollingMenuItem(deviceSerial, ipslaMenu, context.getParentWindow());
            addQuickTestMenuItems(deviceSerial, interfaceIP, ipslaMenu);
            // The test id is null for the device and interface menus; only the segment menu passes
            // a real test id.
            addManageTestMenuItem(deviceSerial, null, ipslaMenu);
            addResponderMenuItem(deviceSerial, ipslaMenu);
            ipslaMenu.addSeparator();
            addManageIpSlaSystemTestsMenuItem(ipslaMenu);
            ipslaMenu.addSeparator();
            addReportingMenuItems(ipslaMenu);
            // Disabling the submenu also blocks the Reports item, which has no licence check of
            // its own.
            ipslaMenu.setEnabled(ipslaEnabled);
            popup.add(ipslaMenu);
        }
    }

    /**
     * Builds the same submenu as for a device, except that the quick test is seeded with the
     * interface's IP address.
     */
    protected void populateMenu(JungMouseContext context, InterfaceId interfaceId, JPopupMenu popup)
    {
        final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        if (isIpSlaCapable(deviceSerial)) {
            if (popup.getComponentCount() > 0) {
                popup.addSeparator();
            }

            final String interfaceName = interfaceId.getInterfaceName();
            InterfaceMonitorModel interModel = monitorModel.getInterface(deviceSerial, interfaceName);
            // An interface unknown to the monitor model leaves the address null, which matches the
            // device case.
            String interfaceIp = interModel == null ? null : interModel.getIpAddressString();

            JMenu ipslaMenu = new JMenu(MenuStrings.IpSla.IP_SLA);
            addIpSLaPollingMenuItem(deviceSerial, ipslaMenu, context.getParentWindow());
            addQuickTestMenuItems(deviceSerial, interfaceIp, ipslaMenu);
            addManageTestMenuItem(deviceSerial, null, ipslaMenu);
            addResponderMenuItem(deviceSerial, ipslaMenu);
            ipslaMenu.addSeparator();
            addManageIpSlaSystemTestsMenuItem(ipslaMenu);
            ipslaMenu.addSeparator();
            addReportingMenuItems(ipslaMenu);
            ipslaMenu.setEnabled(ipslaEnabled);
            popup.add(ipslaMenu);
        }
    }


    /**
     * These entries go straight into the popup, with no capability check and no separator, and the
     * router name comes from the config manager's host name rather than the monitor model.
     */
    private void populateMenu(final JungMouseContext<Object, Object> context, IpslaSegment ipslaSegment, JPopupMenu popup)
    {
        IpslaTestDto dto = ipslaSegment.getIpSlaTestDto();

        final DeviceSerial deviceSerial = dto.getDeviceSerial();
        final String deviceName = configManager.getDeviceInfo(deviceSerial).getHostName();
        // This is the segment's own test id, so here the manage dialog receives a real test id
        // instead of the null that the device menus pass.
        final String testId = dto.getId();

        popup.add(new AbstractAction(MenuStrings.IpSla.MANAGE_TESTS)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                IpslaSystemTopologyPopupHandler.this.services.getIpslaClientActions().showManageIpSlaDlg(null, deviceSerial,
                        deviceName, testId);
            }
        }).setEnabled(ipslaEnabled);

        // The time-series report entry carries no licence check in this method.
        popup.add(createIpslaTSReportAction(ipslaSegment));
    }


    private void populateMenu(final JungMouseContext<Object, Object> context, IpSlaTerminalNode endpoint, JPopupMenu popup)
    {
        final String name = endpoint.getName();
        // Try to parse an IP address from the terminal name
        Ipv4Address ip = null;
        try {
            if (name.startsWith("http://")) {
                String s = name.replace("http://", "");
                ip = new Ipv4Address(s);
            }
            else {
                ip = new Ipv4Address(name);
            }
        }
        catch (Exception e) {
        }
        // Copied to a final local so that the anonymous listener can capture it, since ip is
        // reassigned above.
        final Ipv4Address ipAddress = ip;

        ActionBean cmAction = new ActionBean().setName("Create Network Object").setActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent ae)
                    {
                        final ClientActions clientActions = IpslaSystemTopologyPopupHandler.this.services.getClientActions();
                        JFrame parent = clientActions.getMainFrame();

                        // Nothing is created unless the user holds MANAGE_GNO, and the capability
                        // check uses the main frame as its parent.
                        if (clientActions.requireCapabilities(parent, Capability.MANAGE_GNO)) {
                            // The shape is always ROUTER, and the terminal name fills both name
                            // arguments.
                            final GenericNetworkObject genericNetworkObject = new GenericNetworkObject(GenericNetworkObjectShapeType.ROUTER,
                                    ipAddress, name, name);

                            // Read at click time from the mouse context captured when the menu was
                            // built.
                            final Point2D location = context.getLayoutLocation();

                            // This local shadows the field: it is the local config manager taken
                            // from services, not the one passed to the constructor.
                            SdfConfigManager configManager = IpslaSystemTopologyPopupHandler.this.services.getSdfConfigManager().getLocalConfigManager();
                            configManager.addGenericNetworkObject(genericNetworkObject);

                            // The object is placed after it is added to the config, at the layout
                            // point of the popup, so it appears where the menu was opened.
                            IpslaSystemTopologyPopupHandler.this.genericNetworkObjectLayout.setPosition(genericNetworkObject.getId(),
                                    Vector2D.fromPoint(location));

                            // The dialog opens last, once the object is stored and positioned.
                            GenericNetworkObjectDialog.showDialog(clientActions.getMainFrame(), genericNetworkObject,
                                    false, true, IpslaSystemTopologyPopupHandler.this.services, IpslaSystemTopologyPopupHandler.this.topology,
                                    IpslaSystemTopologyPopupHandler.this.selectionManager, IpslaSystemTopologyPopupHandler.this.techTabSelectionManager);
                        }
                    }
                });
        popup.add(cmAction);
    }

    /**
     * Returns a report action preset to a single-test time series over the last hour, sorted by
     * passing, for the segment's device, test id and test type. The threshold settings are fetched
     * from the report service when the menu is built, not when the item is chosen.
     */
    private Action createIpslaTSReportAction(IpslaSegment segment)
    {
        final IpslaTestDto ipslaDto = segment.getIpSlaTestDto();

        IpslaThresholdSettings settings = services.getCSPIpslaReportService().getIpslaThresholdSettings();

        IpslaTSReportSelection selection = new IpslaTSReportSelection(IpslaReportType.SINGLE_TEST_TIME_SERIES, ReportRange.LAST_HOUR,
                IpslaReportSortOrder.PASSING, ipslaDto.getDeviceSerial(), ipslaDto.getId(), ipslaDto.getTestType());
        selection.setIpslaThresholdSettings(settings);

        return new IpslaReportPopupAction(services, ReportViewConstants.SHOW_TS_REPORT, selection);
    }

    private void addIpSLaPollingMenuItem(final DeviceSerial deviceSerial, final JMenu popup, final Window parent)
    {
        DeviceSettings settings = configManager.getDeviceSettings(deviceSerial);

        JCheckBoxMenuItem enableIpSlaPolling = new JCheckBoxMenuItem("Enable IP SLA Polling");
        // Checked only when general polling and IP SLA polling are both on; for example, with
        // polling on but IP SLA polling off the box shows unchecked.
        enableIpSlaPolling.setSelected(settings.isEnablePoll() && settings.isEnableIpslaPoll());
        enableIpSlaPolling.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(final ActionEvent ae)
            {
                // Swing has already toggled the check box by the time this runs, so isSelected is
                // the state the user asked for.
                final JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) ae.getSource();
                ClientActions.SetPollingReturnResults result = IpslaSystemTopologyPopupHandler.this.services.getClientActions().handleSetPollingStatus(parent,
                        deviceSerial,
                        TechnologyType.IPSLA,
                        menuItem.isSelected());
                switch (result) {
                case INSUFFICIENT_AUTHORIZATION:
                    // A change refused for lack of authorisation is undone by flipping the check
                    // back, and every other result keeps the new state.
                    menuItem.setSelected(!menuItem.isSelected());
                    break;
                default:
                    break;
                }
            }
        });
        enableIpSlaPolling.setEnabled(ipslaEnabled);
        popup.add(enableIpSlaPolling);
    }

    /**
     * Opens the quick-test dialog with a null parent, the topology selection, and the device plus
     * the interface address, which may be null.
     */
    private void addQuickTestMenuItems(final DeviceSerial deviceSerial, final String interfaceIp, JMenu popup)
    {
        popup.add(new AbstractAction(MenuStrings.IpSla.SETUP_QUICK_TEST)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                IpslaSystemTopologyPopupHandler.this.services.getIpslaClientActions().showQuickTestDialog(null, topologySelectionManager,
                        deviceSerial, interfaceIp);
            }
        }).setEnabled(ipslaEnabled);
    }

    private void addManageTestMenuItem(final DeviceSerial deviceSerial, final String testId, JMenu popup)
    {
        // The router name is read when the menu is built, so the dialog gets the name as it stood
        // then.
        final RouterMonitorModel model = monitorModel.getRouter(deviceSerial);
        final String routerName = model.getSystemName();

        popup.add(new AbstractAction(MenuStrings.IpSla.MANAGE_TESTS)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                IpslaSystemTopologyPopupHandler.this.services.getIpslaClientActions().showManageIpSlaDlg(null, deviceSerial,
                        routerName, testId);
            }
        }).setEnabled(ipslaEnabled);
    }

    private void addResponderMenuItem(final DeviceSerial deviceSerial, JMenu popup)
    {
        // Captures the system name at build time; the responder toggle receives it together with
        // the serial and a null parent.
        final RouterMonitorModel model = monitorModel.getRouter(deviceSerial);
        final String routerName = model.getSystemName();

        popup.add(new AbstractAction(MenuStrings.IpSla.SETUP_RESPONDER)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ipslaClientActions.handleToggleResponder(null, deviceSerial, routerName);
            }
        }).setEnabled(ipslaEnabled);
    }


    private void addManageIpSlaSystemTestsMenuItem(JMenu popup)
    {
        // Unlike the other IP SLA dialogs here, which get a null parent, the system-tests dialog
        // is parented to the main frame.
        popup.add(new AbstractAction(MenuStrings.IpSla.MANAGE_SYSTEM_TESTS)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ipslaClientActions.showIpSlaSystemTestsDialog((IpslaSystemTopologyPopupHandler.this.services.getClientActions().getMainFrame()));
            }
        }).setEnabled(ipslaEnabled);
    }

    private void addReportingMenuItems(JMenu popup)
    {
        JMenuItem reportsMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        reportsMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Reports need at least one historical device; when the map is empty the user sees
                // a message instead of the report frame.
                if (IpslaSystemTopologyPopupHandler.this.services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap().isEmpty()) {
                    JOptionPane.showMessageDialog((IpslaSystemTopologyPopupHandler.this.services.getClientActions().getMainFrame()),
                            "No devices have been added to the application.",
                            "Unable to launch IP SLA Reports",
                            JOptionPane.INFORMATION_MESSAGE);
                }
                else {
                    IpslaSystemTopologyPopupHandler.this.services.getIpslaClientActions().getIpslaReportFrame().setVisible(true);
                }
            }
        });
        popup.add(reportsMenuItem);
    }

    /**
     * Fallback for elements of no handled type: an IP SLA submenu holding only Reports, using the
     * same empty-device check as addReportingMenuItems. The submenu is not disabled by the licence
     * flag.
     */
    private void populateMenu(JPopupMenu popup)
    {
        final JMenu ipslaMenu = new JMenu(MenuStrings.IpSla.IP_SLA);
        JMenuItem reportsMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        reportsMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (IpslaSystemTopologyPopupHandler.this.services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap().isEmpty()) {
                    JOptionPane.showMessageDialog((IpslaSystemTopologyPopupHandler.this.services.getClientActions().getMainFrame()),
                            "No devices have been added to the application.",
                            "Unable to launch IP SLA Reports",
                            JOptionPane.INFORMATION_MESSAGE);
                }
                else {
                    IpslaSystemTopologyPopupHandler.this.services.getIpslaClientActions().getIpslaReportFrame().setVisible(true);
                }
            }
        });
        ipslaMenu.add(reportsMenuItem);

        popup.add(ipslaMenu);
        // Here the separator follows the submenu, whereas the device menus put theirs before it.
        popup.addSeparator();
    }

}

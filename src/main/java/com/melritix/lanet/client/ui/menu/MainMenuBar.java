/*
 * Builds the client's main menu bar and keeps its items in step with what the user has selected.
 * The constructor adds the File, View and Users menus, license-gated QoS, Flow, Routing, IP SLA
 * and LAN menus, Tools, Reports, developer-only Window and Dev menus, and Help. Tree and topology
 * selection events both end in updateSelection. It caches the chosen device, interface, router
 * name, policies and route map in fields, then refreshes every dependent item; tab changes refresh
 * only the technology-dependent ones. Handlers read the cached fields when clicked, and some
 * report handlers overwrite the cached device serial.
 */
package com.melritix.lanet.client.ui.menu;

import com.jidesoft.action.CommandMenuBar;
import com.jidesoft.swing.JideMenu;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.QosChartDataControllerImpl;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.main.tutorial.WelcomeDialog;
import com.melritix.lanet.client.ui.LiveActionDockingFrame;
import com.melritix.lanet.client.ui.actions.AddDeviceClientActions;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.actions.LanClientActions;
import com.melritix.lanet.client.ui.advisory.AdvisoryDialog;
import com.melritix.lanet.client.ui.alerts.InAppAlertsFrame;
import com.melritix.lanet.client.ui.bar.NFInitHistoricalPerformanceDataCountAction;
import com.melritix.lanet.client.ui.customapp.DefineCustomApplicationDlg;
import com.melritix.lanet.client.ui.customapp.ManageCustomApplicationsDlg;
import com.melritix.lanet.client.ui.dashboard.jide.MainDashboard;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.exportdeviceinfo.ExportDeviceInfoAction;
import com.melritix.lanet.client.ui.gno.SelectGnoOptionPane;
import com.melritix.lanet.client.ui.ipsla.teststatus.IpslaTestStatusFrame;
import com.melritix.lanet.client.ui.layer2.reporting.LanReportingUtils;
import com.melritix.lanet.client.ui.menus.CollapseGroupsAction;
import com.melritix.lanet.client.ui.menus.CommonTopologyMenuUtils;
import com.melritix.lanet.client.ui.menus.ExpandGroupsAction;
import com.melritix.lanet.client.ui.menus.LanMenuUtils;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsChangeListener;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.configure.FlowConfigDialog;
import com.melritix.lanet.client.ui.netflow.frame.FlexFlowPlaybackFrame;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.options.OptionsEditor;
import com.melritix.lanet.client.ui.qos.audit.QosAuditReportAction;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.reporting.schedule.ReportScheduleDialogUtils;
import com.melritix.lanet.client.ui.routing.reporting.RoutingReportingUtils;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.client.ui.technology.TechnologyTabListener;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.system.GnoRemoveTask;
import com.melritix.lanet.client.ui.topology.system.IpslaSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopologyPanel;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.TechnologySystemTopologyController;
import com.melritix.lanet.client.ui.topology.ui.ExportVisioDialog;
import com.melritix.lanet.client.ui.user.ChangePasswordDialog;
import com.melritix.lanet.client.ui.user.ManageApiKeyDialog;
import com.melritix.lanet.client.ui.user.manager.UserManagerDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.main.LogLevelChooser;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2SystemNameComparator;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerEvent;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerListener;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.main.VersionStringValues;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.LogLevelManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.CurrentUserManagerAsync;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.debug.CpuLoadGenerator;
import com.melritix.lanet.commons.debug.CpuLoadGeneratorControlPanel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSerialResolver;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.AboutDialog;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.reporting.ui.ClientReportUtils;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.MouseInputAdapter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class MainMenuBar extends CommandMenuBar implements SelectionListener<SelectionManagerEvent>, MenuListener {
    private static final Logger LOGGER = LogManager.getLogger();


    /**
     * Source from which almost every handler fetches its collaborators at click time, rather than
     * holding them in fields of its own.
     */
    private final ClientServices services;

    private final ClientPreferences preferences;

    /**
     * Builds the Device Tools and Statistics actions. It is given the same tree, topology and tab
     * selection sources that this bar listens to.
     */
    private final ClientActionsFactory actionsFactory;

    private final LicenseFeatures licenseFeatures;

    private final SelectionManager selectionManager;
    /**
     * Topology selection context. updateSelection reads its current set directly (InterfaceId and
     * DeviceSerial entries are used, other entries skipped) when the tree points at home or a
     * group.
     */
    private final BasicSelectionContext<Set> topologySelectionManager;
    private final TechnologyTabSelectionManager techTabSelectionManager;

    private final HierarchyMonitorModel monitorModel;
    private final ObjectWrapper<Controllers> controllers;

    /**
     * Technology tab in focus. It is null until setSelectedTechnologyType or a tab change event
     * sets it, so comparisons against it fail at first; the refresh-routes submenu, for example,
     * is built disabled.
     */
    private TechnologyType currentTechnologyType;
    /**
     * Defaults to HOME, so isHome and isHomeOrGroupSelected answer true before the first selection
     * event, and the view items are built enabled.
     */
    private SelectionType currentSelectionType = SelectionType.HOME;
    /**
     * Selection cache written by updateSelection and read by handlers when clicked. The flow,
     * routing and QoS report handlers can also overwrite deviceSerial, and that value stays until
     * the next selection event.
     */
    private DeviceSerial deviceSerial;
    private String routerName;
    private String interfaceName;
    private String interfaceIp;
    /**
     * Name of the route map on the selected interface, or null. Only updateSelection writes it,
     * and only when the tree selection includes an interface.
     */
    private String routeMap;

    /**
     * Input and output service policies of the selected interface. Each is null when no interface
     * is selected or the interface has no policy in that direction; updateState uses them for
     * policy-sensitive items.
     */
    private ServicePolicyMonitorModel inPolicy;
    private ServicePolicyMonitorModel outPolicy;
    /**
     * Every selection-aware item built by the QoS, Routing and IP SLA menus. updateSelection runs
     * updateState on each of them, and MonitorListener re-runs it on the policy-sensitive ones.
     */
    private List<LiveActionMenuItem> liveActionMenuItems;

    /**
     * View items returned by CommonTopologyMenuUtils, where a null entry stands for a separator.
     * updateViewMenu walks this list and skips the nulls.
     */
    private List<JMenuItem> viewMenuItems;

    /**
     * Device info keyed by serial, kept up to date by MonitorListener as routers are added to and
     * removed from the monitor model.
     */
    private Map<DeviceSerial, DeviceInfo> routerMap;

    /**
     * Last tree selection passed to selectionChanged. A null value leaves updateSelection at its
     * HOME defaults.
     */
    private SelectionManagerEvent treeSelection;
    /**
     * Last set delivered to TopologySelectionListener.
     */
    private Set topologySelection;

    /**
     * Read from the license in the constructor and used later by the IP SLA menu items and by the
     * Reports menu.
     */
    private boolean ipslaLicenseEnabled;

    private JMenu refreshRoutesMenu;
    private JMenuItem refreshAllMenuItem;
    private JMenuItem refreshSpecifiedMenuItem;

    private AnimationController animationController;
    private final ClientGroupService groupService;
    private JMenu groupMenu;
    /**
     * When true, the constructor requires a non-null serverNodeName and throws
     * IllegalArgumentException otherwise.
     */
    private final boolean dashboardEnabled;
    private final String serverNodeName;
    private final NFSystemController nfSystemController;
    private final NFControllerMediator nfControllerMediator;
    private JMenuItem flowRefreshSystemViewMenuItem;
    private JCheckBoxMenuItem showMergedFlowsCheckBoxItem;
    private JMenuItem flowColorMappingItem;
    /**
     * Held in a field so that one listener instance is registered for both the SYSTEM and the
     * DEVICE flow view.
     */
    private NFViewSettingsChangeListener mergedFlowsItemStateListener;
    private static final String REPORT_APP_CLASS_LABEL = "Application / Class";
    private static final String REPORT_CLASS_CLASS_LABEL = "Class / Class";
    /**
     * Static list shared by all instances. Each constructor call appends DEVICE, INTERFACE,
     * TOPOLOGY_ROUTER and TOPOLOGY_INTERFACE to it.
     */
    private static final List<SelectionType> QOS_REPORT_SELECTION_TYPES = new ArrayList<>();
    /**
     * Held in a field because both selection changes and device-config restore events refresh its
     * enabled state and its label.
     */
    private LiveActionMenuItem restoreAutosaveSnapshotMenuItem;
    private final RoutingSystemTopologyPanel routingSystemPanel;
    /**
     * Device-level and interface-level route-map items come in pairs that updateTechnology swaps.
     * The interface variants are visible only for a TOPOLOGY_INTERFACE selection, and the device
     * variants otherwise.
     */
    private LiveActionMenuItem applyRouteMapItem;
    private LiveActionMenuItem applyRouteMapInterfaceItem;
    private LiveActionMenuItem removeRouteMapItem;
    private LiveActionMenuItem removeRouteMapInterfaceItem;
    /**
     * Null unless the historical flow license is present; menuSelected checks for null before
     * changing it.
     */
    private JMenuItem playbackItem;

    private JMenuItem flowReportItem;

    /**
     * Null until the Custom Dashboard item first opens a dashboard. Later clicks bring that same
     * instance to the front.
     */
    private MainDashboard customDashboard;
    /**
     * Supplies the APPLICATION report definition that the flow report item opens.
     */
    private final ReportConfigurationManager manager = new ReportConfigurationManager();
    /**
     * Answers log level requests against this client's own root logger; the Help menu's log level
     * chooser is given it.
     */
    private final LogLevelManager logLevelManager;
    /**
     * Per-instance flag, so the alerts warning appears only on the first alerts action taken
     * through this bar.
     */
    private boolean showOneTimeDeprecationDialogForAlerts = true;

    /**
     * Static, so the reports warning is shown once across all instances, on whichever report
     * action runs first; showDeprecationDialogForReports clears it.
     */
    public static boolean showOneTimeDeprecationDialogForReports = true;
    public static boolean showOneTimeDeprecationDialogForUserManagement = true;

    /**
     * Takes collaborators from services, builds each menu in display order, then registers the
     * topology and technology-tab listeners. The menus must exist before selection handling runs,
     * because updateSelection and updateTechnology touch item fields that only the create methods
     * assign. The NetFlow and routing checks in updateTechnology match the license checks used
     * here to build those items.
     */
    public MainMenuBar(ClientServices services, ObjectWrapper<Controllers> controllers,
            SelectionManager selectionManager, BasicSelectionContext<Set> topologySelectionManager,
            TechnologyTabSelectionManager techTabSelectionManager, RoutingSystemTopologyPanel routingSystemPanel,
            boolean dashboardEnabled, String serverNodeName) {
        liveActionMenuItems = new ArrayList<LiveActionMenuItem>();
        routerMap = new HashMap<DeviceSerial, DeviceInfo>();
        licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        this.selectionManager = selectionManager;
        this.topologySelectionManager = topologySelectionManager;
        this.techTabSelectionManager = techTabSelectionManager;
        this.services = services;
        this.preferences = services.getClientPreferences();
        this.actionsFactory = new ClientActionsFactory(services, selectionManager, topologySelectionManager,
                techTabSelectionManager);
        this.controllers = controllers;
        this.nfSystemController = services.getNFSystemController();
        this.nfControllerMediator = services.getNFControllerMediator();
        this.groupService = services.getGroupService();
        this.animationController = this.services.getAnimationController();
        this.routingSystemPanel = routingSystemPanel;
        monitorModel = services.getHierarchyMonitorModel();
        this.dashboardEnabled = dashboardEnabled;
        // Checked before logLevelManager or any menu is created, so an invalid combination fails
        // before the bar has any content.
        if (dashboardEnabled && serverNodeName == null) {
            throw new IllegalArgumentException("serverNodeName cannot be null if dashboardEnabled is true");
        }
        this.serverNodeName = serverNodeName;

        // Applies level changes to this process's root logger through log4j's Configurator. The
        // getters read the root level back, so the chooser sees the level actually in effect.
        logLevelManager = new LogLevelManager() {

            @Override
            public void setRemoteLogLevel(Level newRootLogLevel) {
                Configurator.setRootLevel(newRootLogLevel);
                // The banner is logged at the confirmed level itself, so it passes the new
                // threshold; after choosing WARN, for example, it is written at WARN.
                Level confirmed = LogManager.getRootLogger().getLevel();
                LOGGER.log(confirmed, "*****LOGLEVEL SET TO " + confirmed + " *******");
            }

            @Override
            public void getRemoteLogLevel(AsyncCallback<Level> callback) {
                // A null callback means there is no one to answer. Any exception raised while
                // delivering the level, including one from onSuccess itself, is passed to
                // onFailure.
                if (callback != null) {
                    try {
                        callback.onSuccess(LogManager.getRootLogger().getLevel());
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }
            }

            @Override
            public Level getRemoteLogLevel() {
                return LogManager.getRootLogger().getLevel();
            }
        };

        boolean qosMonitoringLicenseEnabled = licenseFeatures.isQosMonitoringEnabled();
        boolean netFlowLicenseEnabled = licenseFeatures.isNetFlowEnabled();
        boolean routingLicenseEnabled = licenseFeatures.isRoutingEnabled();
        this.ipslaLicenseEnabled = licenseFeatures.isIpSlaEnabled();
        boolean lanLicenseEnabled = licenseFeatures.isLanEnabled();

        // The developer-edition flag alone decides whether the Window and Dev menus are added.
        boolean testMode = licenseFeatures.isDeveloperEdition();

        // The order of these add calls is the left-to-right order of the menus in the bar.
        add(createFileMenu(services));
        add(createViewMenu());
        add(createUsersMenu());
        // Registered during construction, so routerMap follows every router the monitor model adds
        // or removes from this point on.
        this.monitorModel.addMonitorModelListener(new MonitorListener());
        if (qosMonitoringLicenseEnabled) {
            add(createQoSMenu());
        }
        if (netFlowLicenseEnabled) {
            add(createFlowMenu());
        }
        if (routingLicenseEnabled) {
            add(createRoutingMenu());
        }
        if (ipslaLicenseEnabled) {
            add(createIPSLAMenu());
        }
        if (lanLicenseEnabled) {
            add(createLanMenu());
        }
        add(createToolsMenu(services));
        add(createReportingMenu());
        if (testMode) {
            add(createWindowsMenu());
            add(createDevMenu(services));
        }
        add(createHelpMenu());

        addExpansion();
        // Topology selections reach updateSelection through this listener, and tab changes reach
        // updateTechnology through the one below.
        this.topologySelectionManager.addSelectionListener(new TopologySelectionListener());
        this.techTabSelectionManager.addTechnologyTabListener(new MenuTechnologyTabListener());
        QOS_REPORT_SELECTION_TYPES.add(SelectionType.DEVICE);
        QOS_REPORT_SELECTION_TYPES.add(SelectionType.INTERFACE);
        QOS_REPORT_SELECTION_TYPES.add(SelectionType.TOPOLOGY_ROUTER);
        QOS_REPORT_SELECTION_TYPES.add(SelectionType.TOPOLOGY_INTERFACE);
    }

    /**
     * Only the field changes here. Items that depend on it are refreshed on the next selection
     * change, tab event or menu opening.
     */
    public void setSelectedTechnologyType(String technologyType) {
        currentTechnologyType = TechnologyType.getTechnologyTypeByDisplayName(technologyType);
    }

    /**
     * Looked up on each call from the client actions, so dialogs opened by handlers are parented
     * to the main frame as it is at click time.
     */
    private Window getParentWindow() {
        return services.getClientActions().getMainFrame();
    }

    @Override
    public void selectionChanged(SelectionEvent<SelectionManagerEvent> se) {
        treeSelection = se.getNewSelection();
        updateSelection();
    }

    /**
     * Device lifecycle actions, each a thin call into client actions. The discovery, import and
     * export handlers cast the main frame to LiveActionDockingFrame, and discovery also receives
     * that frame's status bar proxy.
     */
    private JMenu createFileMenu(ClientServices services) {
        ClientActions clientActions = services.getClientActions();
        AddDeviceClientActions addDeviceClientActions = services.getAddDeviceClientActions();
        SdfConfigManager configManager = services.getSdfConfigManager();
        JMenu menu = new JideMenu(MenuStrings.File.FILE);
        menu.setMnemonic('F');
        JMenuItem item = new JMenuItem(MenuStrings.File.ADD_DEVICE);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getAddDeviceClientActions().handleAddNewDevice(getParentWindow(), services);
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.File.DEVICE_DISCOVERY);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LiveActionDockingFrame mainFrame = (LiveActionDockingFrame) clientActions.getMainFrame();
                addDeviceClientActions.handleDeviceDiscovery(mainFrame, services, mainFrame.getStatusBarProxy());
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.File.IMPORT_DEVICES);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LiveActionDockingFrame mainFrame = (LiveActionDockingFrame) clientActions.getMainFrame();
                addDeviceClientActions.handleImportDevices(mainFrame);
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.File.EXPORT_DEVICES);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LiveActionDockingFrame mainFrame = (LiveActionDockingFrame) clientActions.getMainFrame();
                addDeviceClientActions.handleExportDevices(mainFrame, services);
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.File.MANAGE_DEVICE_DIALOG);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addDeviceClientActions.handleManageDevices(clientActions.getMainFrame());
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.File.REFRESH_DEVICES);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clientActions.handleRefreshAllDevices();
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.File.REMOVE_NETWORK_OBJECTS);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // When the current user lacks MANAGE_GNO, requireCapabilities returns false and
                // the handler exits before the selection dialog opens.
                if (!clientActions.requireCapabilities(getParentWindow(), Capability.MANAGE_GNO)) {
                    return;
                }
                List<GenericNetworkObject> allGnos = configManager.getGenericNetworkObjects();
                List<GenericNetworkObject> selectedGnos = SelectGnoOptionPane.showSelectGnoOptionPane(getParentWindow(),
                        allGnos);
                // Removal of the chosen objects runs on a separate thread named "Remove GNO", not
                // on the event dispatch thread that delivered the click.
                GnoRemoveTask removeTask = new GnoRemoveTask(services, selectedGnos);
                ThreadManagement.performInThread(removeTask, "Remove GNO");
            }
        });
        menu.add(item);

        menu.addSeparator();
        item = new JMenuItem(MenuStrings.File.EXIT);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clientActions.handleExitNoConfirm();
            }
        });
        menu.add(item);

        return menu;
    }

    /**
     * The View menu's items come from CommonTopologyMenuUtils. The resolver below lets them find
     * the topology of whichever technology tab is active when they are clicked. The items are
     * recorded in viewMenuItems so that updateViewMenu can change their enabled state on later
     * selection changes.
     */
    private JMenu createViewMenu() {
        JMenu menu = new JideMenu(MenuStrings.View.VIEW);
        menu.setMnemonic('V');

        // Resolves lazily: each getTopology call looks up the active tab's controller and returns
        // its topology, so items built once follow later tab switches. isPlaybackTopology always
        // reports false here.
        CommonTopologyMenuUtils.TopologyResolver topologyResolver = new CommonTopologyMenuUtils.TopologyResolver() {

            @Override
            public boolean isPlaybackTopology() {
                return false;
            }

            @Override
            public NetworkTopology getTopology() {
                TechnologyType technology = techTabSelectionManager.getSelectedTechnology();
                Controllers controllerType = CommonTopologyMenuUtils.getActiveTopologyController(technology);
                // The cast requires the controller registered under each tab's key to be a
                // TechnologySystemTopologyController; any other type would throw
                // ClassCastException when the item is used.
                TechnologySystemTopologyController controller = (TechnologySystemTopologyController) controllers
                        .get(controllerType);
                NetworkTopology topology = controller.getTopology();
                return topology;
            }
        };

        SystemTopologyController systemTopologyController = (SystemTopologyController) controllers
                .get(Controllers.COMMON_SYSTEM_TOPOLOGY);
        viewMenuItems = CommonTopologyMenuUtils.getViewMenuItems(services, systemTopologyController, topologyResolver,
                true);
        // A null entry marks a separator. Real items are enabled only for home, group and topology
        // selections, and since the selection is HOME at construction they start enabled.
        for (JMenuItem item : viewMenuItems) {
            if (item == null) {
                menu.addSeparator();
                continue;
            } else {
                menu.add(item);
                item.setEnabled(isHomeOrGroupSelected());
            }
        }

        menu.addSeparator();

        // Preference items use the same null-as-separator convention but are not tracked, so
        // selection changes never disable them.
        List<JMenuItem> prefItems = CommonTopologyMenuUtils.getPreferenceMenuItems(getParentWindow(), services,
                topologyResolver, true);
        for (JMenuItem item : prefItems) {
            if (item == null) {
                menu.addSeparator();
                continue;
            } else {
                menu.add(item);
            }
        }

        menu.addSeparator();

        JMenuItem item = new JMenuItem("Export Topology to Visio");
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ExportVisioDialog.showDialog(getParentWindow(), services, techTabSelectionManager, controllers);
            }
        });
        menu.add(item);

        return menu;
    }

    /**
     * Covers the same five types as isHome: HOME, GROUP and the three topology types. Tree DEVICE
     * or INTERFACE selections return false, which disables the view items.
     */
    private boolean isHomeOrGroupSelected() {
        return currentSelectionType == SelectionType.HOME || currentSelectionType == SelectionType.GROUP
                || currentSelectionType == SelectionType.TOPOLOGY_DEVICE
                || currentSelectionType == SelectionType.TOPOLOGY_ROUTER
                || currentSelectionType == SelectionType.TOPOLOGY_INTERFACE;
    }

    /**
     * Change password follows the LDAP flag, both when the menu is built and through the listener
     * below, so it is disabled whenever the user manager reports LDAP in use.
     */
    private JMenu createUsersMenu() {
        JMenu menu = new JideMenu(MenuStrings.Users.USERS);
        menu.setMnemonic('U');

        JMenuItem userManagerItem = new JMenuItem(MenuStrings.Users.USER_MANAGEMENT);
        userManagerItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UserManagerDialog.showDialog(getParentWindow(), services);
            }
        });
        menu.add(userManagerItem);

        JMenuItem changePasswordItem = new JMenuItem(MenuStrings.Users.CHANGE_PASSWORD);
        changePasswordItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ChangePasswordDialog.showDialog(getParentWindow(), MenuStrings.Users.CHANGE_PASSWORD, services);
            }
        });
        menu.add(changePasswordItem);

        // The API key item is only added once the server reports that the REST API is enabled
        CurrentUserManagerAsync currentUserManagerAsync = services.getCurrentUserManagerAsync();
        currentUserManagerAsync.isRestApiEnabled(new AsyncCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                // A null or false answer leaves the menu unchanged. When the answer is true, the
                // item is appended after whatever the menu already holds when the callback runs.
                if (result != null && result) {
                    JMenuItem apiKeyItem = new JMenuItem("Manage API Key");
                    apiKeyItem.addActionListener(new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ManageApiKeyDialog.showDialog(getParentWindow(), "Manage API Key", services);
                        }
                    });
                    menu.add(apiKeyItem);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // On failure the item is never added; only the error is logged.
                LOGGER.error("Unable to determine whether or not the API server is enabled");
            }
        });

        CurrentUserManager currentUserManager = services.getCurrentUserManager();
        changePasswordItem.setEnabled(!currentUserManager.isUsingLdap());

        currentUserManager.addCurrentUserManagerListener(new CurrentUserManagerListener() {
            @Override
            public void currentUserManagerEvent(CurrentUserManagerEvent event) {
                // Only USING_LDAP_CHANGED is acted on; every other user-manager event is ignored.
                switch (event.getType()) {
                    case USING_LDAP_CHANGED:
                        changePasswordItem.setEnabled(!event.isUsingLdap());
                        break;
                    default:
                        break;
                }
            }
        });

        return menu;
    }

    /**
     * Except for the NBAR submenu and the audit item, QoS actions are selection-aware items that
     * start disabled and are registered in liveActionMenuItems for updateState. Each passes false
     * for multivendor support. The configuration license decides support for the template, NBAR,
     * revert, copy and application items. The monitoring license decides it for the adjust and
     * manage items.
     */
    private JMenu createQoSMenu() {
        JMenu menu = new JideMenu(MenuStrings.Qos.QOS);
        menu.setMnemonic('Q');

        boolean qosConfigurationLicenseEnabled = licenseFeatures.isQosConfigurationEnabled();
        boolean qosMonitoringEnabled = licenseFeatures.isQosMonitoringEnabled();

        JMenu nbarTemplatePolicyMenu = new JMenu(MenuStrings.Qos.CREATE_POLICY_FROM_APPLICATIONS);

        if (qosConfigurationLicenseEnabled || qosMonitoringEnabled) {
            LiveActionMenuItem createPolicyFromTemplateItem = new LiveActionMenuItem(
                    MenuStrings.Qos.CREATE_POLICY_FROM_TEMPLATE,
                    Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                            SelectionType.TOPOLOGY_INTERFACE),
                    false, false, false, false, false, qosConfigurationLicenseEnabled);

            createPolicyFromTemplateItem.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Builds an INPUT service port from the interface in the selection manager's
                    // current selection, or null when it has none. The device comes from the
                    // cached deviceSerial, which may have come from the topology selection
                    // instead.
                    InterfaceServicePort servicePort = selectionManager.getSelection().getInterfaceName() != null
                            ? new InterfaceServicePort(selectionManager.getSelection().getInterfaceName(),
                                    InterfaceDirection.INPUT)
                            : null;
                    services.getQoSClientActions().handleCreatePolicyFromTemplate(getParentWindow(), deviceSerial,
                            servicePort);
                }
            });
            menu.add(createPolicyFromTemplateItem);
            liveActionMenuItems.add(createPolicyFromTemplateItem);
        }

        // Enabled only for a tree INTERFACE selection. A click reads the input NBAR protocol list
        // from the QoS chart controller and shows an error dialog instead when that list is empty.
        LiveActionMenuItem inputTemplateMenuItem = new LiveActionMenuItem(MenuStrings.Qos.CREATE_POLICY_USING_INPUT,
                Arrays.asList(SelectionType.INTERFACE), false, false, false, false, false,
                qosConfigurationLicenseEnabled);
        inputTemplateMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                QosChartDataControllerImpl chartController = services.getQosChartDataController();
                List<String> inputNbars = chartController.getInputNbars();

                if (!inputNbars.isEmpty()) {
                    services.getClientActions().handleCreateMonitoringPolicyForNbarProtocols(getParentWindow(),
                            selectionManager.getSelection().getDeviceSerial(),
                            selectionManager.getSelection().getInterfaceName(), InterfaceDirection.INPUT, inputNbars);
                } else {
                    JOptionPane.showMessageDialog(getParentWindow(),
                            "A monitoring policy cannot be created because there are no NBAR protocols",
                            "Create Monitoring Policy for NBAR Protocols", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        nbarTemplatePolicyMenu.add(inputTemplateMenuItem);
        liveActionMenuItems.add(inputTemplateMenuItem);

        // Counterpart of the input item, using the output NBAR list and the OUTPUT direction.
        LiveActionMenuItem outputTemplateMenuItem = new LiveActionMenuItem(MenuStrings.Qos.CREATE_POLICY_USING_OUTPUT,
                Arrays.asList(SelectionType.INTERFACE), false, false, false, false, false,
                qosConfigurationLicenseEnabled);
        outputTemplateMenuItem.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                QosChartDataControllerImpl chartController = services.getQosChartDataController();
                List<String> outputNbars = chartController.getOutputNbars();

                if (!outputNbars.isEmpty()) {
                    services.getClientActions().handleCreateMonitoringPolicyForNbarProtocols(getParentWindow(),
                            selectionManager.getSelection().getDeviceSerial(),
                            selectionManager.getSelection().getInterfaceName(), InterfaceDirection.OUTPUT, outputNbars);
                } else {
                    JOptionPane.showMessageDialog(getParentWindow(),
                            "A monitoring policy cannot be created because there are no NBAR protocols",
                            "Create Monitoring Policy for NBAR Protocols", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        nbarTemplatePolicyMenu.add(outputTemplateMenuItem);
        liveActionMenuItems.add(outputTemplateMenuItem);

        menu.add(nbarTemplatePolicyMenu);

        // Input-policy sensitive, so the last check in updateState overrides the type check. The
        // item is enabled exactly when inPolicy is non-null on a licensed, non-monitor-only
        // device. Example: an interface with only an output policy leaves it disabled.
        LiveActionMenuItem adjustInputItem = new LiveActionMenuItem(MenuStrings.Qos.ADJUST_INPUT_QOS,
                Arrays.asList(SelectionType.INTERFACE, SelectionType.TOPOLOGY_INTERFACE), true, false, false, false,
                false, qosMonitoringEnabled);
        adjustInputItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getClientActions().handleEditBandwidthSettingsForInterface(getParentWindow(), deviceSerial,
                        interfaceName, InterfaceDirection.INPUT);
            }
        });
        menu.add(adjustInputItem);
        liveActionMenuItems.add(adjustInputItem);

        // Output counterpart: enabled exactly when outPolicy is non-null, under the same license
        // and monitor-only guards.
        LiveActionMenuItem adjustOutputItem = new LiveActionMenuItem(MenuStrings.Qos.ADJUST_OUTPUT_QOS,
                Arrays.asList(SelectionType.INTERFACE, SelectionType.TOPOLOGY_INTERFACE), false, true, false, false,
                false, qosMonitoringEnabled);
        adjustOutputItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getClientActions().handleEditBandwidthSettingsForInterface(getParentWindow(), deviceSerial,
                        interfaceName, InterfaceDirection.OUTPUT);
            }
        });
        menu.add(adjustOutputItem);
        liveActionMenuItems.add(adjustOutputItem);

        LiveActionMenuItem manageQoSItem = new LiveActionMenuItem(MenuStrings.Qos.MANAGE_QOS,
                Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                        SelectionType.TOPOLOGY_INTERFACE),
                false, false, false, false, false, qosMonitoringEnabled);
        manageQoSItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getQoSClientActions().handleEditQosSettings(getParentWindow(), deviceSerial);
            }
        });
        menu.add(manageQoSItem);
        liveActionMenuItems.add(manageQoSItem);

        // updateRestoreAutosaveMenuItem also sets this item's enabled state and label. In
        // updateSelection it runs after updateState when QoS configuration is licensed, so its
        // answer wins.
        restoreAutosaveSnapshotMenuItem = new LiveActionMenuItem(MenuStrings.Qos.REVERT_QOS_CONFIG,
                Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                        SelectionType.TOPOLOGY_INTERFACE),
                false, false, false, false, false, qosConfigurationLicenseEnabled);
        restoreAutosaveSnapshotMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getQoSClientActions().handleRestoreAutosaveQosSnapshot(getParentWindow(), deviceSerial);
            }
        });
        restoreAutosaveSnapshotMenuItem.setEnabled(false);
        menu.add(restoreAutosaveSnapshotMenuItem);
        liveActionMenuItems.add(restoreAutosaveSnapshotMenuItem);

        // Re-checks the revert item only when restore info changes for the device currently cached
        // in deviceSerial. With no device selected, equals against null is false and the event is
        // ignored.
        services.getDeviceConfigManager().addDeviceConfigManagerListener(new DeviceConfigManagerListener() {
            @Override
            public void deviceConfigManagerEvent(DeviceConfigManagerEvent event) {
                if (event.getType().equals(DeviceConfigManagerEvent.Type.DEVICE_RESTORE_INFO_CHANGED)
                        && event.getDeviceSerial().equals(deviceSerial)) {
                    updateRestoreAutosaveMenuItem();
                }
            }
        });

        LiveActionMenuItem copyQoSPolicyToDevicesItem = new LiveActionMenuItem(MenuStrings.Qos.COPY_POLICY_TO_DEVICES,
                Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                        SelectionType.TOPOLOGY_INTERFACE),
                false, false, false, false, false, qosConfigurationLicenseEnabled);

        copyQoSPolicyToDevicesItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getClientActions().copyPolicyToDevices(getParentWindow(), deviceSerial);
            }
        });
        menu.add(copyQoSPolicyToDevicesItem);
        liveActionMenuItems.add(copyQoSPolicyToDevicesItem);

        LiveActionMenuItem manageNbarMenuItem = new LiveActionMenuItem(MenuStrings.Qos.MANAGE_APPLICATION_RECOGNITION,
                Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                        SelectionType.TOPOLOGY_INTERFACE),
                false, false, false, false, false, qosConfigurationLicenseEnabled);
        manageNbarMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getClientActions().handleManageApplications(services.getClientActions().getMainFrame(),
                        deviceSerial);
            }
        });
        menu.add(manageNbarMenuItem);
        liveActionMenuItems.add(manageNbarMenuItem);

        menu.addSeparator();

        // The audit item is not selection-aware and is always enabled.
        menu.add(getQosAuditMenuItem());

        return menu;
    }

    /**
     * Flow items depend on both the technology tab and the selection. updateTechnology sets them
     * on selection and tab events, and the click listener below repeats a similar check when the
     * menu title is clicked. The bar also registers itself as a MenuListener so that menuSelected
     * can gate the playback item.
     */
    private JMenu createFlowMenu() {
        JMenu menu = new JideMenu(MenuStrings.Flow.FLOW);
        menu.addMenuListener(this);

        menu.addMouseListener(new MouseInputAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // On a title click under the NETFLOW tab, refresh is allowed only for home-like
                // selections, while merged flows and color mapping stay enabled. Under any other
                // tab all three are disabled.
                if (currentTechnologyType == TechnologyType.NETFLOW) {
                    if (isHome()) {
                        flowRefreshSystemViewMenuItem.setEnabled(true);
                    } else {
                        flowRefreshSystemViewMenuItem.setEnabled(false);
                    }
                    showMergedFlowsCheckBoxItem.setEnabled(true);
                    flowColorMappingItem.setEnabled(true);
                } else {
                    flowRefreshSystemViewMenuItem.setEnabled(false);
                    showMergedFlowsCheckBoxItem.setEnabled(false);
                    flowColorMappingItem.setEnabled(false);
                }
            }
        });

        menu.setMnemonic('L');

        flowRefreshSystemViewMenuItem = new JMenuItem(MenuStrings.Flow.REFRESH_SYSTEM_VIEW);
        flowRefreshSystemViewMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                NFViewSettingsManager manager = services.getNFViewSettingsManager();

                // The SYSTEM view settings are marked refreshed and stored back before the
                // refresh, so listeners on that view see the change. The refresh itself is stamped
                // with the time service's current time.
                NFViewSettings systemViewSettings = manager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
                systemViewSettings.setViewRefreshed();
                manager.setViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM), systemViewSettings);

                NFViewUtils.refreshSystemView(getClass().getName(), services, nfSystemController,
                        services.getTimeService().getCurrentTimeMillis(), false);
            }
        });
        menu.add(flowRefreshSystemViewMenuItem);

        JMenuItem configureExportItem = new JMenuItem(MenuStrings.Flow.CONFIGURE_FLOW_EXPORT);
        configureExportItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FlowConfigDialog.showDialog(getParentWindow(), services);

            }
        });
        menu.add(configureExportItem);

        showMergedFlowsCheckBoxItem = new JCheckBoxMenuItem(MenuStrings.Flow.SHOW_MERGED_FLOWS);
        showMergedFlowsCheckBoxItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                NFViewSettingsManager manager = services.getNFViewSettingsManager();

                // For home-like selections, merged flows is toggled on the SYSTEM view settings.
                // Otherwise it is toggled on the DEVICE view settings, but only when a device is
                // selected; with neither, the click changes no settings.
                if (isHome()) {
                    NFViewSettings systemViewSettings = manager
                            .getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
                    systemViewSettings.setUseMergedFlows(!systemViewSettings.shouldUseMergedFlows());
                    manager.setViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM), systemViewSettings);
                } else {
                    if (deviceSerial != null) {
                        NFViewSettings deviceViewSettings = manager
                                .getViewSettings(NFViewId.getInstance(NFViewId.Type.DEVICE));
                        deviceViewSettings.setUseMergedFlows(!deviceViewSettings.shouldUseMergedFlows());
                        manager.setViewSettings(NFViewId.getInstance(NFViewId.Type.DEVICE), deviceViewSettings);
                    }
                }

            }
        });

        menu.add(showMergedFlowsCheckBoxItem);

        // Sets the checkbox from whichever view's settings changed last, since the same listener
        // is registered on both the SYSTEM and DEVICE ids.
        mergedFlowsItemStateListener = new NFViewSettingsChangeListener() {
            @Override
            public void viewSettingsChanged(NFViewSettings oldNFViewSettings, NFViewSettings newNFViewSettings) {
                showMergedFlowsCheckBoxItem.setSelected(newNFViewSettings.shouldUseMergedFlows());
            }
        };
        NFViewSettingsManager manager = services.getNFViewSettingsManager();
        manager.addListener(NFViewId.getInstance(NFViewId.Type.SYSTEM), mergedFlowsItemStateListener);
        manager.addListener(NFViewId.getInstance(NFViewId.Type.DEVICE), mergedFlowsItemStateListener);

        flowColorMappingItem = new JMenuItem(MenuStrings.Flow.COLOR_MAPPING);

        flowColorMappingItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Color mapping targets the SYSTEM view id for home-like selections, and otherwise
                // the DEVICE view id together with the cached device serial.
                NFViewId viewId;
                if (isHome()) {
                    viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);
                } else {
                    viewId = NFViewId.getInstance(NFViewId.Type.DEVICE);
                }
                services.getClientActions().handleShowNeflowColorMappingDialog(services.getClientActions().getMainFrame(),
                        viewId, deviceSerial);

            }
        });

        menu.add(flowColorMappingItem);

        boolean historicalFlowLicenseEnabled = licenseFeatures.isHistoricalFlowSupported();
        if (historicalFlowLicenseEnabled) {
            menu.addSeparator();

            playbackItem = new JMenuItem(MenuStrings.Flow.HISTORICAL_PLAYBACK);
            playbackItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Points the historical controller at the cached device, then focuses an open
                    // playback window or launcher rather than opening a second one. Only when
                    // neither is showing does it build a new frame from the device's system name
                    // and formatted address.
                    NFHistoricalController controller = (NFHistoricalController) controllers
                            .get(Controllers.NETFLOW_HISTORICAL);
                    controller.setSelectedDeviceSerial(deviceSerial);
                    if (controller.isHistoricalFrameShowing()) {
                        controller.getHistorialWindow().requestFocus();
                    } else if (controller.isHistoricalLauncherShowing()) {
                        controller.getHistoricalLauncher().requestFocus();
                    } else {
                        DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial);

                        final FlexFlowPlaybackFrame historicalNetflowFrame = FlexFlowPlaybackFrame.setupHistoricalNetflowPanel(
                                deviceSerial, deviceInfo.getSystemName(), deviceInfo.getAddress().format(), services,
                                controllers);

                        historicalNetflowFrame.setParentDialog(null);
                        SDFGUIHelper.centerWindowOnParent(historicalNetflowFrame);
                        historicalNetflowFrame.showFrame();
                    }
                }
            });
            menu.add(playbackItem);

            // The data status item is wrapped by NFInitHistoricalPerformanceDataCountAction, and
            // the component that action returns is what goes into the menu.
            JMenuItem historicalPerformanceItem = new JMenuItem(MenuStrings.Flow.DATA_STATUS);
            NFHistoricalController historicalController = (NFHistoricalController) controllers
                    .get(Controllers.NETFLOW_HISTORICAL);
            NFInitHistoricalPerformanceDataCountAction action = new NFInitHistoricalPerformanceDataCountAction(
                    historicalController, historicalPerformanceItem, services);
            menu.add(action.getComponent());
        }

        return menu;
    }

    /**
     * The refresh-routes submenu depends on the routing tabs and the route-map pairs depend on the
     * selection; updateTechnology updates both.
     */
    private JMenu createRoutingMenu() {
        JMenu menu = new JideMenu(MenuStrings.Routing.ROUTING);
        menu.setMnemonic('R');

        refreshRoutesMenu = new JMenu(MenuStrings.Routing.REFRESH_ROUTES);
        refreshAllMenuItem = new JMenuItem(MenuStrings.Routing.REFRESH_ALL_ROUTES);
        refreshAllMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                routingSystemPanel.refreshAllRoutes();
            }
        });
        // currentTechnologyType is still null while the constructor builds the menus, so the
        // submenu starts disabled until a routing tab event arrives.
        refreshRoutesMenu.setEnabled(currentTechnologyType == TechnologyType.ROUTING);

        refreshRoutesMenu.add(refreshAllMenuItem);

        refreshSpecifiedMenuItem = new JMenuItem(MenuStrings.Routing.REFRESH_SPECIFIED_ROUTES);
        refreshSpecifiedMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                routingSystemPanel.refreshSpecifiedRoutes(MainMenuBar.this);
            }
        });
        refreshRoutesMenu.add(refreshSpecifiedMenuItem);

        menu.add(refreshRoutesMenu);

        menu.addSeparator();

        // All sensitivity flags are false and support is true, so this item is enabled for the
        // four listed types unless the device is monitor-only.
        LiveActionMenuItem managePBRItem = new LiveActionMenuItem(MenuStrings.Routing.MANAGE_POLICY_BASED_ROUTING,
                Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                        SelectionType.TOPOLOGY_INTERFACE),
                false, false, false, false, false, true);
        managePBRItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getClientActions().handleEditPBRSettings(deviceSerial);
            }
        });
        menu.add(managePBRItem);
        liveActionMenuItems.add(managePBRItem);

        menu.addSeparator();

        // Device-wide route-map variant, hidden for TOPOLOGY_INTERFACE selections, where the
        // interface variant takes its place. Both variants pass the cached interfaceName, which is
        // null unless an interface is selected.
        applyRouteMapItem = new LiveActionMenuItem(MenuStrings.Routing.APPLY_ROUTE_MAP_TO_INTERFACES,
                Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                        SelectionType.TOPOLOGY_INTERFACE),
                false, false, false, false, false, true);
        applyRouteMapItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getRoutingClientActions().handleApplyRouteMap(getParentWindow(), deviceSerial, interfaceName);
            }
        });
        menu.add(applyRouteMapItem);
        liveActionMenuItems.add(applyRouteMapItem);

        // Interface variant calling the same handler; updateTechnology makes it visible only for
        // TOPOLOGY_INTERFACE selections.
        applyRouteMapInterfaceItem = new LiveActionMenuItem("Apply Route Map to Interface",
                Arrays.asList(SelectionType.INTERFACE, SelectionType.TOPOLOGY_INTERFACE), false, false, false, false,
                false, true);
        applyRouteMapInterfaceItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getRoutingClientActions().handleApplyRouteMap(getParentWindow(), deviceSerial, interfaceName);
            }
        });
        menu.add(applyRouteMapInterfaceItem);
        liveActionMenuItems.add(applyRouteMapInterfaceItem);

        // Removal pair that mirrors the apply pair, calling handleUnapplyRouteMap instead.
        removeRouteMapItem = new LiveActionMenuItem(MenuStrings.Routing.REMOVE_ROUTE_MAP_FROM_INTERFACES,
                Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                        SelectionType.TOPOLOGY_INTERFACE),
                false, false, false, false, false, true);
        removeRouteMapItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getRoutingClientActions().handleUnapplyRouteMap(getParentWindow(), deviceSerial, interfaceName);
            }
        });
        menu.add(removeRouteMapItem);
        liveActionMenuItems.add(removeRouteMapItem);

        removeRouteMapInterfaceItem = new LiveActionMenuItem("Remove Route Map from Interface",
                Arrays.asList(SelectionType.INTERFACE, SelectionType.TOPOLOGY_INTERFACE), false, false, false, false,
                false, true);
        removeRouteMapInterfaceItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getRoutingClientActions().handleUnapplyRouteMap(getParentWindow(), deviceSerial, interfaceName);
            }
        });
        menu.add(removeRouteMapInterfaceItem);
        liveActionMenuItems.add(removeRouteMapInterfaceItem);

        return menu;
    }

    /**
     * Quick test, test status and system tests are plain items that are always enabled. Manage
     * tests and responder are selection-aware: they need a device or interface selection on a
     * device that is not monitor-only.
     */
    private JMenu createIPSLAMenu() {
        JMenu menu = new JideMenu(MenuStrings.IpSla.IP_SLA);
        menu.setMnemonic('I');

        final IpslaClientActions ipslaClientActions = services.getIpslaClientActions();

        JMenuItem quickTestMenuItem = new JMenuItem("Setup Quick Test");
        quickTestMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Passes a null parent, the topology selection context, the cached device and the
                // interface IP. The IP is non-null only when the selected interface has a monitor
                // model.
                ipslaClientActions.showQuickTestDialog(null, topologySelectionManager, deviceSerial, interfaceIp);
            }
        });
        menu.add(quickTestMenuItem);

        JMenuItem viewTestStatusMenuItem = new JMenuItem(MenuStrings.IpSla.SHOW_IP_SLA_TEST_STATUS);
        viewTestStatusMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                IpslaSystemTopologyController ipSlaTopologyController = (IpslaSystemTopologyController) controllers
                        .get(Controllers.IPSLA_TOPOLOGY);
                IpslaTestStatusFrame.showIpslaTestStatusFrame(services, ipSlaTopologyController);
            }
        });
        menu.add(viewTestStatusMenuItem);

        LiveActionMenuItem manageTests = new LiveActionMenuItem(MenuStrings.IpSla.MANAGE_TESTS,
                Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                        SelectionType.TOPOLOGY_INTERFACE),
                false, false, false, false, false, ipslaLicenseEnabled);

        manageTests.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                ipslaClientActions.showManageIpSlaDlg(SdfUiUtils.getParentFrame(MainMenuBar.this), deviceSerial);
            }
        });
        menu.add(manageTests);
        liveActionMenuItems.add(manageTests);

        LiveActionMenuItem responderMenuItem = new LiveActionMenuItem(MenuStrings.IpSla.SETUP_RESPONDER,
                Arrays.asList(SelectionType.DEVICE, SelectionType.INTERFACE, SelectionType.TOPOLOGY_ROUTER,
                        SelectionType.TOPOLOGY_INTERFACE),
                false, false, false, false, false, ipslaLicenseEnabled);
        responderMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Uses the cached router name. It comes from the tree selection, or for topology
                // selections from the router monitor model's system name.
                ipslaClientActions.handleToggleResponder(SdfUiUtils.getParentFrame(MainMenuBar.this), deviceSerial, routerName);
            }
        });
        menu.add(responderMenuItem);
        liveActionMenuItems.add(responderMenuItem);

        JMenuItem manageSystemTestsMenuItem = new JMenuItem(MenuStrings.IpSla.MANAGE_SYSTEM_TESTS);
        manageSystemTestsMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ipslaClientActions
                        .showIpSlaSystemTestsDialog(services.getClientActions().getMainFrame());
            }
        });
        menu.add(manageSystemTestsMenuItem);

        return menu;
    }

    private JMenu createLanMenu() {
        JMenu menu = new JideMenu(MenuStrings.Lan.LAN);
        menu.setMnemonic('L');

        LanClientActions lanClientActions = services.getLanClientActions();
        menu.add(LanMenuUtils.getFindIpMacMenuItem(lanClientActions));

        return menu;
    }

    /**
     * The static flag is cleared before the dialog is shown, so the warning appears at most once
     * while the class is loaded. Any exception while showing it is swallowed and does not cause a
     * retry.
     */
    private void showDeprecationDialogForReports() {
        if (showOneTimeDeprecationDialogForReports) {
            showOneTimeDeprecationDialogForReports = false;
            try {
                String deprecationWarningMessage = "A more advanced Reporting interface is available in Operations Dashboard (WebUI).\nThis feature will soon be deprecated and removed for the Engineering Console.\nPlease migrate Reporting to the Operations Dashboard.";
                JOptionPane.showMessageDialog(null, deprecationWarningMessage, "Deprecation Warning",
                        JOptionPane.WARNING_MESSAGE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same pattern as the reports warning, but its flag belongs to this instance.
     */
    private void showDeprecationDialogForAlerts() {
        if (showOneTimeDeprecationDialogForAlerts) {
            showOneTimeDeprecationDialogForAlerts = false;
            try {
                String deprecationWarningMessage = "A more advanced Alerting interface is available in Operations Dashboard (WebUI). This feature will soon be deprecated and\nremoved for the Engineering Console. Please migrate all Alerting to the Operations Dashboard.";
                JOptionPane.showMessageDialog(null, deprecationWarningMessage, "Deprecation Warning",
                        JOptionPane.WARNING_MESSAGE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Alerts and advisories come first, then NetFlow-licensed mapping, blacklist, application and
     * DNS items, then device tools, statistics, group management and options. Preference-backed
     * checkboxes are bound in both directions: the action writes the preference and a preference
     * listener sets the checkbox, so changes made elsewhere show here too.
     */
    private JMenu createToolsMenu(ClientServices services) {
        JMenu menu = new JideMenu(MenuStrings.Tools.TOOLS);
        menu.setMnemonic('T');
        menu.addMenuListener(this);

        JMenuItem viewAlertsItem = new JMenuItem(MenuStrings.Tools.VIEW_ALERTS);
        viewAlertsItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showDeprecationDialogForAlerts();
                InAppAlertsFrame alertsFrame = services.getInAppAlertController().getAlertsFrame();
                // Making the frame visible, restoring Frame.NORMAL and calling toFront together
                // bring back a frame that was hidden, minimized or behind other windows.
                alertsFrame.setVisible(true);
                alertsFrame.setState(Frame.NORMAL);
                alertsFrame.toFront();
            }
        });
        menu.add(viewAlertsItem);

        JMenuItem configureAlertsItem = new JMenuItem(MenuStrings.Tools.CONFIGURE_ALERTS);
        configureAlertsItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showDeprecationDialogForAlerts();
                services.getClientActions().showConfigureAlertsDialog(services.getClientActions().getMainFrame());
            }
        });
        menu.add(configureAlertsItem);

        JMenuItem viewAdvisoriesItem = new JMenuItem(MenuStrings.Tools.VIEW_ADVISORIES);
        viewAdvisoriesItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AdvisoryDialog advisoryDialog = services.getAdvisoryManager().getAdvisoryDialog();
                // The advisory dialog is owned by the advisory manager and is re-centred each time
                // it is shown.
                UiUtils.centerWindow(advisoryDialog);
                advisoryDialog.setVisible(true);
            }
        });
        menu.add(viewAdvisoriesItem);

        boolean netFlowEnabled = services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();
        if (netFlowEnabled) {
            menu.addSeparator();
            final JCheckBoxMenuItem useIpMappingsItem = new JCheckBoxMenuItem(MenuStrings.Tools.USE_IP_MAPPINGS);
            // The initial state comes from the preference, and the listener below keeps it
            // current. The key string must match in the get, the put, the listener filter and the
            // registration.
            useIpMappingsItem.setSelected(preferences.getGeneralBooleanPreference("useIpMapping"));
            useIpMappingsItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) ae.getSource();
                    preferences.putGeneralBooleanPreference("useIpMapping", item.isSelected());
                }
            });
            PreferenceChangeListener useIpMappingListener = new PreferenceChangeListener() {
                @Override
                public void preferenceChange(PreferenceChangeEvent evt) {
                    // Parses the new value with Boolean.valueOf, so any value other than "true"
                    // (case ignored), including null, unchecks the item.
                    if ("useIpMapping".equals(evt.getKey())) {
                        useIpMappingsItem.setSelected(Boolean.valueOf(evt.getNewValue()));
                    }
                }
            };
            preferences.addGeneralPreferencesListener(useIpMappingListener, "useIpMapping");
            menu.add(useIpMappingsItem);

            JMenuItem toolItem = new JMenuItem(MenuStrings.Tools.EDIT_IP_MAPPINGS);
            toolItem.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    services.getClientActions().handleShowIpMappingDialog(services.getClientActions().getMainFrame());
                }
            });
            menu.add(toolItem);

            // Same two-way preference binding as IP mappings, under the useIpBlacklist key.
            final JCheckBoxMenuItem useIpBlacklistItem = new JCheckBoxMenuItem(MenuStrings.Tools.USE_IP_BLACKLIST);
            useIpBlacklistItem.setSelected(preferences.getGeneralBooleanPreference("useIpBlacklist"));
            useIpBlacklistItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) ae.getSource();
                    preferences.putGeneralBooleanPreference("useIpBlacklist", item.isSelected());
                }
            });
            PreferenceChangeListener useBlacklistListener = new PreferenceChangeListener() {
                @Override
                public void preferenceChange(PreferenceChangeEvent evt) {
                    if ("useIpBlacklist".equals(evt.getKey())) {
                        useIpBlacklistItem.setSelected(Boolean.valueOf(evt.getNewValue()));
                    }
                }
            };
            preferences.addGeneralPreferencesListener(useBlacklistListener, "useIpBlacklist");
            menu.add(useIpBlacklistItem);

            toolItem = new JMenuItem(MenuStrings.Tools.EDIT_IP_BLACKLIST);
            toolItem.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    services.getClientActions().handleShowIpBlacklistDialog(services.getClientActions().getMainFrame());
                }
            });
            menu.add(toolItem);

            menu.addSeparator();
            toolItem = new JMenuItem(MenuStrings.Tools.MSI_ENDPOINTS);
            toolItem.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    services.getClientActions().handleMsiEndpointDialog(services.getClientActions().getMainFrame());
                }
            });
            menu.add(toolItem);

            menu.addSeparator();
            // Same binding for the VSOM mapping item, under the useVsomMapping key.
            final JCheckBoxMenuItem useVsomItem = new JCheckBoxMenuItem(MenuStrings.Tools.USE_VSOM_MAPPINGS);
            useVsomItem.setSelected(preferences.getGeneralBooleanPreference("useVsomMapping"));
            useVsomItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) ae.getSource();
                    preferences.putGeneralBooleanPreference("useVsomMapping", item.isSelected());
                }
            });
            PreferenceChangeListener useVsomListener = new PreferenceChangeListener() {
                @Override
                public void preferenceChange(PreferenceChangeEvent evt) {
                    if ("useVsomMapping".equals(evt.getKey())) {
                        useVsomItem.setSelected(Boolean.valueOf(evt.getNewValue()));
                    }
                }
            };
            preferences.addGeneralPreferencesListener(useVsomListener, "useVsomMapping");
            menu.add(useVsomItem);

            toolItem = new JMenuItem(MenuStrings.Tools.VSOM_MAPPINGS);
            toolItem.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    services.getClientActions().handleVsomDialog(services.getClientActions().getMainFrame());
                }
            });
            menu.add(toolItem);

            menu.addSeparator();
            toolItem = new JMenuItem("Manage App Groups (DSCP)");
            toolItem.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    services.getClientActions()
                            .handleShowPerformanceGroupMappingDialog(services.getClientActions().getMainFrame());
                }
            });
            menu.add(toolItem);

            toolItem = new JMenuItem(MenuStrings.Tools.MANAGE_APPLICATION_GROUPS);
            toolItem.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    services.getClientActions()
                            .handleShowApplicationGroupMappingDialog(services.getClientActions().getMainFrame());

                }
            });
            menu.add(toolItem);

            menu.addSeparator();
            JMenuItem manageCustomAppsItem = new JMenuItem(MenuStrings.Tools.MANAGE_CUSTOM_APPLICATIONS);
            manageCustomAppsItem.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // The capability check and the dialog share one try block. A missing
                    // CUSTOM_APPLICATIONS capability returns after a debug log, and any exception
                    // while opening the dialog is shown to the user and logged.
                    try {
                        if (!services.getClientActions().requireCapabilities(services.getClientActions().getMainFrame(),
                                Capability.CUSTOM_APPLICATIONS)) {
                            LOGGER.debug("requires capability: custom application");
                            return;
                        }
                        ManageCustomApplicationsDlg.showDialog(services.getClientActions().getMainFrame(), services);
                    } catch (Exception exception) {
                        JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                                "Error occured while reading custom applications.\n" + exception.getMessage());
                        LOGGER.error("Could not create model for custom applications list.", exception);
                    }
                }
            });
            menu.add(manageCustomAppsItem);

            JMenuItem defineCustomAppItem = new JMenuItem(MenuStrings.Tools.DEFINE_CUSTOM_APPLICATION);
            defineCustomAppItem.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        if (!services.getClientActions().requireCapabilities(services.getClientActions().getMainFrame(),
                                Capability.CUSTOM_APPLICATIONS)) {
                            LOGGER.debug("requires capability: custom application");
                            return;
                        }
                        DefineCustomApplicationDlg.showDialog(services.getClientActions().getMainFrame(), services);
                    } catch (Exception exception) {
                        JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                                "Error occured while reading custom applications.\n" + exception.getMessage());
                        LOGGER.error("Could not create model for custom applications list.", exception);
                    }
                }
            });
            menu.add(defineCustomAppItem);

            final JCheckBoxMenuItem dnsResolutionItem = new JCheckBoxMenuItem(MenuStrings.Tools.ENABLE_DNS_RESOLUTION);
            dnsResolutionItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) ae.getSource();
                    boolean enableDnsResolution = item.isSelected();
                    // Enabling asks for confirmation first; any answer but OK unchecks the item
                    // again and sends nothing. Disabling is sent at once. Both calls pass a null
                    // callback, so the checkbox is not set from the call's result; the DNS
                    // settings listener below sets it on enable and disable events.
                    if (enableDnsResolution) {
                        int ok = ClientDialogs
                                .showEnableDnsResolutionWarningDialog(services.getClientActions().getMainFrame());
                        if (ok == JOptionPane.OK_OPTION) {
                            services.getDnsSettingsManagerAsync().setDnsResolutionEnabled(enableDnsResolution, null);
                        } else {
                            item.setSelected(false);
                        }
                    } else {
                        services.getDnsSettingsManagerAsync().setDnsResolutionEnabled(enableDnsResolution, null);
                    }
                }
            });
            menu.add(dnsResolutionItem);
            services.getDnsSettingsManager().addDnsSettingsManagerListener(new DnsSettingsManagerListener() {
                @Override
                public void dnsSettingsManagerEvent(DnsSettingsManagerEvent event) {
                    switch (event.getType()) {
                        case DNS_RESOLUTION_ENABLED:
                            dnsResolutionItem.setSelected(true);
                            break;
                        case DNS_RESOLUTION_DISABLED:
                            dnsResolutionItem.setSelected(false);
                            break;
                        default:
                            break;
                    }
                }
            });
            // Initial checked and enabled states are read after the listeners are attached. The
            // enabled state follows MANAGE_DNS_SETTINGS in the current role, and ROLE_CHANGED
            // events re-evaluate it from the new role.
            dnsResolutionItem.setSelected(services.getDnsSettingsManager().isDnsResolutionEnabled());
            CurrentUserManager currentUserManager = services.getCurrentUserManager();
            currentUserManager.addCurrentUserManagerListener(new CurrentUserManagerListener() {
                @Override
                public void currentUserManagerEvent(CurrentUserManagerEvent event) {
                    if (event.getType().equals(CurrentUserManagerEvent.Type.ROLE_CHANGED)) {
                        dnsResolutionItem.setEnabled(event.getRole().hasCapability(Capability.MANAGE_DNS_SETTINGS));
                    }
                }
            });
            dnsResolutionItem
                    .setEnabled(currentUserManager.hasCapabilities(Capability.MANAGE_DNS_SETTINGS));

            // Unlike the checkbox items above, this one only writes its preference; no preference
            // listener is attached to it.
            final JCheckBoxMenuItem dnsLookupItem = new JCheckBoxMenuItem(MenuStrings.Tools.SHOW_DNS_NAMES);
            dnsLookupItem.setSelected(preferences.getGeneralBooleanPreference("useDnsLookup"));
            dnsLookupItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) ae.getSource();
                    preferences.putGeneralBooleanPreference("useDnsLookup", item.isSelected());
                }
            });
            menu.add(dnsLookupItem);

        }

        menu.addSeparator();
        // Both submenus are built while the constructor runs, before any selection event, so
        // deviceSerial and interfaceName are still null when they are passed to the factory.
        menu.add(createDeviceToolsMenu());

        menu.addSeparator();
        menu.add(createStatisticsMenu());

        menu.addSeparator();
        groupMenu = new JMenu(MenuStrings.Groups.GROUP_MANAGEMENT);
        // Four expand/collapse items: the first pair with isPersistent false, the second pair with
        // true, all given an empty group list.
        boolean isPersistent = false;
        List<GroupIdentifier> emptyGroups = Collections.emptyList();
        JMenuItem expandAllGroups = new JMenuItem(
                new ExpandGroupsAction(getParentWindow(), isPersistent, groupService, emptyGroups));
        groupMenu.add(expandAllGroups);

        JMenuItem collapseAllGroups = new JMenuItem(
                new CollapseGroupsAction(getParentWindow(), isPersistent, groupService, emptyGroups));
        groupMenu.add(collapseAllGroups);

        isPersistent = true;
        JMenuItem persistentExpandAllGroups = new JMenuItem(
                new ExpandGroupsAction(getParentWindow(), isPersistent, groupService, emptyGroups));
        groupMenu.add(persistentExpandAllGroups);

        JMenuItem persistentCollapseAllGroups = new JMenuItem(
                new CollapseGroupsAction(getParentWindow(), isPersistent, groupService, emptyGroups));
        groupMenu.add(persistentCollapseAllGroups);

        JMenuItem editGroups = new JMenuItem(MenuStrings.Groups.EDIT_GROUPS);
        editGroups.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                services.getClientActions().handleShowGroupManagementDialog(services.getClientActions().getMainFrame());
            }
        });
        groupMenu.add(editGroups);

        groupMenu.addSeparator();
        boolean usedFixedSizeCollapsedGroups = preferences
                .getGeneralBooleanPreference("useFixedSizeCollapsedGroups");
        final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
        // The action inverts the stored preference rather than reading the checkbox, then sets the
        // checkbox explicitly. The item's text comes from the ActionBean name once setAction
        // installs it.
        Action menuItemAction = new ActionBean().setName(MenuStrings.Groups.USE_FIXED_SIZE_COLLAPSED_GROUPS)
                .setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        boolean usedFixedSizeCollapsedGroups = !preferences
                                .getGeneralBooleanPreference("useFixedSizeCollapsedGroups");
                        preferences.putGeneralBooleanPreference("useFixedSizeCollapsedGroups",
                                usedFixedSizeCollapsedGroups);
                        menuItem.setSelected(usedFixedSizeCollapsedGroups);
                    }
                });
        menuItem.setAction(menuItemAction);
        // Must follow setAction. setAction copies the selected state from the action's
        // SELECTED_KEY, which this action leaves unset (that is, false), so setting it afterwards
        // restores the stored preference.
        menuItem.setSelected(usedFixedSizeCollapsedGroups);

        PreferenceChangeListener collapsedGroupSizePreferenceListener = new PreferenceChangeListener() {

            @Override
            public void preferenceChange(final PreferenceChangeEvent evt) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        menuItem.setSelected(Boolean.parseBoolean(evt.getNewValue()));

                    }
                };
                // Preference events may arrive off the event dispatch thread. The update runs
                // directly when already on it and is queued otherwise, since Swing components are
                // changed on that thread.
                if (SwingUtilities.isEventDispatchThread()) {
                    runnable.run();
                } else {
                    SwingUtilities.invokeLater(runnable);
                }

            }
        };
        preferences.addGeneralPreferencesListener(collapsedGroupSizePreferenceListener,
                "useFixedSizeCollapsedGroups");
        groupMenu.add(menuItem);

        menu.add(groupMenu);

        menu.addSeparator();
        JMenuItem optionsItem = new JMenuItem(MenuStrings.OPTIONS);
        optionsItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OptionsEditor.showOptionsDialog(services.getClientActions().getMainFrame(), services);
            }
        });
        menu.add(optionsItem);

        return menu;
    }

    private JMenu createDeviceToolsMenu() {
        JMenu menu = new JMenu(MenuStrings.DeviceTools.DEVICE_TOOLS);

        menu.add(actionsFactory.getSavetoStartupConfigAction(deviceSerial));
        menu.add(actionsFactory.getOpenDeviceWebPageAction(deviceSerial));
        menu.add(actionsFactory.getManageAclAction(deviceSerial));

        return menu;
    }

    private JMenu createStatisticsMenu() {
        JMenu menu = new JMenu(MenuStrings.Statistics.STATISTICS);

        menu.add(actionsFactory.getShowInterfaceDetailsAction(deviceSerial, interfaceName));
        menu.add(actionsFactory.getShowAllInterfacesAction(deviceSerial));
        menu.add(actionsFactory.getShowAclStatisticsAction(deviceSerial));
        menu.add(actionsFactory.getShowCustomOidChartsAction());
        menu.addSeparator();
        menu.add(actionsFactory.getManageCustomOidChartsAction(deviceSerial));

        return menu;
    }

    /**
     * Developer-edition diagnostics. Each item deliberately triggers a failure, a load or a hang
     * so that error handling, concurrency and memory behaviour can be observed.
     */
    private JMenu createDevMenu(final ClientServices services) {
        JMenu menu = new JideMenu("Dev");

        JMenuItem item = new JMenuItem("Throw npe");
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String nullString = null;
                nullString.toString();
            }
        });
        menu.add(item);

        item = new JMenuItem("Test Service Invocation Concurrency");
        item.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Fifty tasks on the thread manager each request CLI connection info for the same
                // fixed serial, logging start and end, so overlapping calls show up in the log.
                for (int i = 0; i < 50; i++) {
                    final int threadNumber = i;
                    services.getThreadManager().performInThread(new Runnable() {
                        @Override
                        public void run() {
                            LOGGER.info("start " + threadNumber);
                            services.getConnectionSettingsManager().getCliConnectionInfo(new DeviceSerial("sleep"));
                            LOGGER.info("end " + threadNumber);
                        }
                    }, "TestTask");
                }
            }
        });
        menu.add(item);

        item = new JMenuItem("Show Welcome Panel");
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    WelcomeDialog.showDialog((LiveActionDockingFrame) services.getClientActions().getMainFrame(), services);
                } catch (Exception ex) {
                    LOGGER.info("got exception", ex);
                }
            }
        });
        menu.add(item);

        item = new JMenuItem("Remote Invocation on EDT");
        item.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                try {
                    // Calls the device config manager directly on the event dispatch thread with
                    // null arguments. Any exception is rethrown unchecked, so it propagates out of
                    // the click handler.
                    services.getDeviceConfigManager().saveRunningConfigToStartupConfig(null, null, false);
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
            }
        });
        menu.add(item);

        item = new JMenuItem("Generate OOME");
        item.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                List<byte[]> list = new ArrayList<byte[]>();
                // Keeps adding 1 MiB arrays to a list that stays reachable until the heap is
                // exhausted; the loop has no normal exit.
                while (true) {
                    list.add(new byte[1024 * 1024]);
                }
            }
        });
        menu.add(item);

        item = new JMenuItem("Generate 20 uncaught exceptions in 1000 millis");
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // An outer background thread starts 20 threads that each throw immediately,
                // sleeping 50 ms between starts: 20 × 50 ms = 1000 ms, the rate in the item's
                // label.
                ThreadManagement.performInThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 20; i++) {
                            ThreadManagement.performInThread(new Runnable() {
                                @Override
                                public void run() {
                                    throw new RuntimeException("fail");
                                }
                            });
                            ThreadUtils.sleepUninterruptibly(50L);
                        }
                    }
                });
            }
        });
        menu.add(item);

        item = new JMenuItem("Export Device Info");
        item.addActionListener(new ExportDeviceInfoAction(getParentWindow(), services.getSdfConfigManager(),
                services.getConfigModelCache(), services.getUserDefinedEntityProperties(), true));
        menu.add(item);

        item = new JMenuItem("Hang the EDT");
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Sleeps on the event dispatch thread for Long.MAX_VALUE milliseconds, so the UI
                // stops responding.
                ThreadUtils.sleepUninterruptibly(Long.MAX_VALUE);
            }
        });
        menu.add(item);

        return menu;
    }

    /**
     * Report entries are added per license, followed by the schedule and custom dashboard items,
     * which are gated by capability and license. Each report action here shows the one-time
     * reports warning first.
     */
    private JMenu createReportingMenu() {
        JMenu menu = new JideMenu(MenuStrings.Reports.REPORTS);
        menu.setMnemonic('P');
        menu.addMenuListener(this);

        boolean qosMonitoringLicenseEnabled = licenseFeatures.isQosMonitoringEnabled();
        if (qosMonitoringLicenseEnabled) {
            menu.add(getNewQosCustomizeReportMenuItem());
        }

        boolean historicalFlowLicenseEnabled = licenseFeatures.isHistoricalFlowSupported();
        if (historicalFlowLicenseEnabled) {
            getNetflowHistoricalSubMenu(menu);
        }

        boolean routingEnabled = licenseFeatures.isRoutingEnabled();
        if (routingEnabled) {
            menu.add(getRoutingReportMenuItem());
        }

        if (ipslaLicenseEnabled) {
            getIpslaSubMenu(menu);
        }

        if (licenseFeatures.isLanEnabled()) {
            // The resolver is asked when a report runs: it returns the cached device, or
            // ALL_DEVICES_SERIAL when nothing is selected.
            menu.add(LanReportingUtils.createLanReportsMenu(MenuStrings.Lan.LAN, services, new DeviceSerialResolver() {
                @Override
                public DeviceSerial getDeviceSerial() {
                    return deviceSerial != null ? deviceSerial : ReportingConstants.ALL_DEVICES_SERIAL;
                }
            }));
        }

        menu.addSeparator();

        // menu.add(Action) returns the item it creates. That item is kept so it can be disabled
        // below for users without SCHEDULE_REPORTS; the check is made once, when the menu is
        // built.
        JMenuItem scheduleButton = menu.add(new AbstractAction(MenuStrings.Reports.SCHEDULE) {
            @Override
            public void actionPerformed(ActionEvent event) {
                showDeprecationDialogForReports();
                ReportScheduleDialogUtils.showReportSchedulingDialog(services.getClientActions().getMainFrame(), services);
            }
        });

        menu.addSeparator();

        if (!services.getCurrentUserManager().hasCapabilities(Capability.SCHEDULE_REPORTS)) {
            scheduleButton.setEnabled(false);
        }

        JMenuItem customDashboardMenuItem = new JMenuItem(MenuStrings.Reports.CUSTOM_DASHBOARD);
        // Resets the open flag when the menu is built, so the first click creates a dashboard
        // whatever value was stored before.
        preferences.putCustomBooleanPreference("isCustomDashboardOpen", false);
        customDashboardMenuItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showDeprecationDialogForReports();
                List<DeviceSerial> serials = services.getSdfConfigManager().getDeviceSerials();

                if (serials.isEmpty()) {
                    JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                            "No configured devices have been added to the application.",
                            "Unable to launch Custom Dashboard", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    // The preference records whether a dashboard is open. False creates and shows
                    // a new dashboard and sets the flag; true brings the existing one to the front
                    // and repaints it.
                    if (!preferences.getCustomBooleanPreference("isCustomDashboardOpen", false)) {
                        customDashboard = new MainDashboard(services, controllers);
                        customDashboard.show();
                        preferences.putCustomBooleanPreference("isCustomDashboardOpen", true);
                    } else {
                        customDashboard.getDashboardFrame().toFront();
                        customDashboard.getDashboardFrame().repaint();
                    }
                }
            }
        });
        customDashboardMenuItem.setEnabled(licenseFeatures.isQosMonitoringEnabled());
        menu.add(customDashboardMenuItem);

        // Visibility depends only on the QoS monitoring, historical flow and IP SLA licenses.
        if (qosMonitoringLicenseEnabled || historicalFlowLicenseEnabled || ipslaLicenseEnabled) {
            menu.setVisible(true);
        } else {
            menu.setVisible(false);
        }

        return menu;
    }

    /**
     * Two guards run before the frame opens. An empty historical device map gives an information
     * dialog, and a map with no devices the user may view gives the unauthorized-access warning.
     */
    private void getIpslaSubMenu(JMenu menu) {
        JMenuItem reportsItem = new JMenuItem(MenuStrings.IpSla.IP_SLA);
        reportsItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                showDeprecationDialogForReports();

                if (services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap().isEmpty()) {
                    JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                            "No devices have been added to the application.", "Unable to launch IP SLA Reports",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
                        ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
                    } else {
                        services.getIpslaClientActions().getIpslaReportFrame().setVisible(true);
                    }
                }
            }
        });

        menu.add(reportsItem);
    }

    /**
     * The license check repeats the caller's, so the method adds nothing when historical flow is
     * unlicensed.
     */
    private void getNetflowHistoricalSubMenu(JMenu netflowMenu) {

        boolean historicalFlowLicenseEnabled = licenseFeatures.isHistoricalFlowSupported();
        if (!historicalFlowLicenseEnabled) {
            return;
        }

        flowReportItem = new JMenuItem(MenuStrings.Flow.FLOW);

        flowReportItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                showDeprecationDialogForReports();

                if (services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap().isEmpty()) {
                    JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                            "No devices have been added to the application.", "Unable to launch Flow Reports",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
                        ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
                    } else {
                        Date endDate = new Date();
                        // 86,400,000 ms = 24 × 60 × 60 × 1000, so the default window is the last
                        // 24 hours ending now.
                        Date startDate = new Date(endDate.getTime() - 86400000L); //24 hours

                        // Writes the shared deviceSerial field, not a local: the tree's device, or
                        // else ALL_DEVICES_SERIAL. The value stays until the next updateSelection,
                        // so later handlers see it too.
                        if ((treeSelection != null) && (treeSelection.getDeviceSerial() != null)) {
                            deviceSerial = treeSelection.getDeviceSerial();
                        } else {
                            deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
                        }

                        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate,
                                endDate);

                        ReportDefinition definition = manager.getReportDefinition(ReportTypeDto.APPLICATION);
                        ClientNetFlowReportUtils.invokeReport(services, defaultParams, definition);
                    }
                }
            }
        });

        netflowMenu.add(flowReportItem);
    }

    /**
     * A single CPU load generator panel is created here and reused by every click. Closing the
     * window hides the panel and stops the generator instead of disposing the panel.
     */
    private JMenu createWindowsMenu() {
        JMenu menu = new JideMenu("Window");
        menu.setMnemonic('W');

        final CpuLoadGenerator generator = new CpuLoadGenerator(1, 5, 500L, 500L);
        final CpuLoadGeneratorControlPanel cp = new CpuLoadGeneratorControlPanel(generator);
        cp.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cp.setVisible(false);
                generator.stop();
            }
        });

        JMenuItem item = new JMenuItem("CPU Load Generator");
        item.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cp.setLocationRelativeTo(getParentWindow());
                cp.setVisible(true);
            }
        });
        menu.add(item);

        return menu;
    }

    /**
     * Help topics, suggestion and website links opened through the desktop with a dialog fallback,
     * log level and log export tools, and the about dialog.
     */
    private JMenu createHelpMenu() {
        JMenu menu = new JideMenu(MenuStrings.Help.HELP);
        menu.setMnemonic('H');

        JMenuItem item = new JMenuItem(MenuStrings.Help.ADMIN_GUIDE);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SdfHelpUtil.getInstance().showHelp("Admin_Guide");
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.Help.USER_GUIDE);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SdfHelpUtil.getInstance().showHelp("Overview");
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.Help.QUICK_START_GUIDE);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SdfHelpUtil.getInstance().showHelp("Quick_Start_Guide");
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.Help.SUGGESTION_BOX);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // A malformed URI or an I/O failure from the desktop sets the flag, and the
                // fallback dialog then shows the contact text instead; both failures are also
                // logged.
                boolean showMessageDlg = false;
                try {
                    URI uri = new URI("mailto:info@examplecorp.example");
                    Desktop desktop = Desktop.getDesktop();
                    desktop.browse(uri);
                } catch (final URISyntaxException ex) {
                    showMessageDlg = true;
                    LOGGER.error("Invalid mailto address.", ex);
                } catch (final IOException ex) {
                    showMessageDlg = true;
                    LOGGER.error("IO exception", ex);
                }

                if (showMessageDlg) {
                    JOptionPane.showMessageDialog(getParentWindow(),
                            "Your input is valuable to us.  If you have any suggestions, comments, or\nwould like to report any difficulties with SDF we would like to hear from you.\nTo contact us, please send email to:\n info@examplecorp.example.\n",
                            "Suggestion Box", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.Help.WEB_SITE);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                boolean showMessageDlg = false;
                try {
                    URI uri = new URI("http://www.examplecorp.example");
                    Desktop desktop = Desktop.getDesktop();
                    desktop.browse(uri);
                } catch (final URISyntaxException ex) {
                    showMessageDlg = true;
                    LOGGER.error("Invalid URL.", ex);
                } catch (final IOException ex) {
                    showMessageDlg = true;
                    LOGGER.error("IO exception", ex);
                }

                if (showMessageDlg) {
                    JOptionPane.showMessageDialog(getParentWindow(),
                            "To open ExampleCorp's website, type \n www.examplecorp.example \n in your browser's address field.",
                            "ExampleCorp's Website", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        menu.add(item);

        menu.addSeparator();
        item = new JMenuItem(MenuStrings.Help.SET_LOG_LEVEL);
        item.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser works through logLevelManager, so levels chosen here change only
                // this client's root logger.
                LogLevelChooser.showLogLevelChooser(services.getClientActions().getMainFrame(), logLevelManager);
            }
        });
        menu.add(item);

        item = new JMenuItem(MenuStrings.Help.EXPORT_LOGS);
        item.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                final Window mainFrame = services.getClientActions().getMainFrame();
                // A null file means the save chooser was cancelled, and nothing is exported. The
                // default name is derived from the app version manager and the CLIENT log
                // selector.
                File file = LogZipupExporterTask.promptSaveFileChooser(mainFrame, LogZipupExporterTask
                        .getDefaultName(null, services.getAppVersionManager(), LogZipupExporterTask.LogsSelector.CLIENT));

                if (file != null) {
                    LogZipupExporterTask task = new LogZipupExporterTask(file.getAbsolutePath(),
                            services.getFileLocations().getAppDataDir(), services.getFileLocations().getSharedAppDataDir(),
                            services.getAppVersionManager().getVersionString(),
                            Collections.singletonList(LogZipupExporterTask.LogsSelector.CLIENT), null);
                    try {
                        // Runs the export behind a progress window. Any exception it propagates is
                        // logged and reported with a generic error dialog; on success the saved
                        // path is shown.
                        UiUtils.runWithProgressWindow(task, mainFrame, "Exporting logs...");
                        JOptionPane.showMessageDialog(mainFrame, "Successfully exported logs to\n" + file.getAbsolutePath(),
                                "Success", JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception e1) {
                        LOGGER.error("", e1);
                        JOptionPane.showMessageDialog(mainFrame, "An unexpected error occurred.",
                                "Unable to Export Logs", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        menu.add(item);

        menu.addSeparator();
        item = new JMenuItem(MenuStrings.Help.ABOUT_LIVEACTION);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ClientServices services = MainMenuBar.this.services;
                VersionStringValues versionStringValues = new VersionStringValues(
                        services.getAppVersionManager().getVersionString());

                SdfConfigManager configManager = services.getSdfConfigManager();
                // The device count is the size of the configured serial list at click time.
                int numDevices = configManager.getDeviceSerials().size();
                AboutDialog aboutDialog = new AboutDialog(services.getClientActions().getMainFrame(), true,
                        services.getClientLicensePropertiesService().getLicenseFeatures(),
                        services.getClientLicensePropertiesService().getMiscProperties(), versionStringValues,
                        numDevices);

                aboutDialog.setVisible(true);
            }
        });
        menu.add(item);

        return menu;
    }

    /**
     * Menu item whose enabled state updateState recomputes from the bar's cached selection; every
     * constructor leaves it disabled. Flags default to no sensitivity, multivendor support and
     * licensed support, and each constructor overrides a subset of them. Only the eight-argument
     * constructor sets isVlanInterfaceSensitive and isMultivendorSupported.
     */
    class LiveActionMenuItem extends JMenuItem {
        /**
         * Selection types for which updateState enables the item before the sensitivity checks
         * run. Constructors store the caller's list itself, and the Arrays.asList lists used in
         * this file are fixed-size, so addCompatibleType on those items would throw
         * UnsupportedOperationException.
         */
        List<SelectionType> compatibleTypes = new ArrayList<SelectionType>();
        boolean isPolicySensitive = false;
        boolean isInputPolicySensitive = false;
        boolean isOutputPolicySensitive = false;
        boolean isRouteMapSensitive = false;
        boolean isVlanInterfaceSensitive = false;
        boolean isMultivendorSupported = true;
        boolean isSupported = true;

        public LiveActionMenuItem(String name) {
            super(name);
            setEnabled(false);
        }

        public LiveActionMenuItem(String name, List<SelectionType> compatibleTypes, boolean isSupported) {
            super(name);
            this.compatibleTypes = compatibleTypes;
            setEnabled(false);
            this.isSupported = isSupported;
        }

        public LiveActionMenuItem(String name, List<SelectionType> compatibleTypes, boolean isPolicySensitive,
                boolean isRouteMapSensitive, boolean isSupported) {
            super(name);
            this.compatibleTypes = compatibleTypes;
            setEnabled(false);
            this.isPolicySensitive = isPolicySensitive;
            this.isRouteMapSensitive = isRouteMapSensitive;
            this.isSupported = isSupported;
        }

        public LiveActionMenuItem(String name, List<SelectionType> compatibleTypes,
                boolean isInputPolicySensitive, boolean isOutputPolicySensitive,
                boolean isRouteMapSensitive, boolean isVlanInterfaceSensitive, boolean isSupported) {
            super(name);
            this.compatibleTypes = compatibleTypes;
            setEnabled(false);
            this.isInputPolicySensitive = isInputPolicySensitive;
            this.isOutputPolicySensitive = isOutputPolicySensitive;
            this.isRouteMapSensitive = isRouteMapSensitive;
            this.isSupported = isSupported;
        }

        public LiveActionMenuItem(String name, List<SelectionType> compatibleTypes,
                boolean isInputPolicySensitive, boolean isOutputPolicySensitive,
                boolean isRouteMapSensitive, boolean isVlanInterfaceSensitive, boolean isMultivendorSupported, boolean isSupported) {
            super(name);
            this.compatibleTypes = compatibleTypes;
            setEnabled(false);
            this.isInputPolicySensitive = isInputPolicySensitive;
            this.isOutputPolicySensitive = isOutputPolicySensitive;
            this.isRouteMapSensitive = isRouteMapSensitive;
            this.isVlanInterfaceSensitive = isVlanInterfaceSensitive;
            this.isMultivendorSupported = isMultivendorSupported;
            this.isSupported = isSupported;
        }

        public void addCompatibleType(SelectionType type) {
            compatibleTypes.add(type);
        }

        /**
         * Order matters. The support and monitor-only guards return early with the item disabled;
         * after that, each check that applies overwrites the state set before it, so the last
         * applicable flag decides. Example: adjust input QoS on an interface without an input
         * policy is enabled by the type check, then disabled by the input-policy check.
         */
        public void updateState() {
            setEnabled(false);

            if (!isSupported) {
                return;
            }

            if (deviceSerial != null) {
                // A monitor-only device disables any item not marked multivendor-supported. Every
                // item built in this file passes false there, so all of them are disabled for such
                // devices.
                if (services.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial)) {
                    if (!this.isMultivendorSupported) {
                        return;
                    }
                }
            }

            if (compatibleTypes.contains(currentSelectionType)) {
                setEnabled(true);
            }

            if (this.isInputPolicySensitive) {
                if (inPolicy == null) {
                    setEnabled(false);
                } else {
                    setEnabled(true);
                }
            }

            if (this.isOutputPolicySensitive) {
                if (outPolicy == null) {
                    setEnabled(false);
                } else {
                    setEnabled(true);
                }
            }

            if (isPolicySensitive) {
                if (inPolicy == null && outPolicy == null) {
                    setEnabled(false);
                } else {
                    setEnabled(true);
                }
            }

            if (isRouteMapSensitive) {
                // Route-map sensitivity disables only a tree INTERFACE selection that has no route
                // map; any other selection enables the item at this step.
                if (routeMap == null && currentSelectionType == SelectionType.INTERFACE) {
                    setEnabled(false);
                } else {
                    setEnabled(true);
                }
            }

            if (this.isVlanInterfaceSensitive) {
                // Enabled only when the interface name starts with "Vlan", as in "Vlan10"; a null
                // name disables the item.
                setEnabled(interfaceName != null && interfaceName.startsWith("Vlan"));
            }
        }
    }

    /**
     * Follows the hierarchy monitor model. Routers are mirrored into routerMap, and service policy
     * changes re-run updateState on items flagged input or output policy sensitive, which read the
     * policies cached by the last updateSelection.
     */
    private class MonitorListener extends MonitorModelAdapter {
        public MonitorListener() {
        }

        public void routerAdded(RouterMonitorModel router) {
            routerMap.put(router.getSerial(), router.getDeviceInfo());
        }

        public void routerRemoved(DeviceSerial serial) {
            routerMap.remove(serial);
        }

        public void servicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel policy,
                InterfaceDirection direction) {
            for (LiveActionMenuItem item : liveActionMenuItems) {
                if (!item.isInputPolicySensitive && !item.isOutputPolicySensitive) {
                    continue;
                }
                item.updateState();
            }
        }
    }

    /**
     * The device, router, interface, IP and policy fields are reset to their HOME defaults and
     * filled from the tree selection. The topology selection may then replace them, and every
     * dependent item is refreshed. Because of the reset, a field the new selection does not set,
     * such as the interface of a device-only selection, never keeps an earlier value.
     */
    private void updateSelection() {
        currentSelectionType = SelectionType.HOME;
        deviceSerial = null;
        routerName = null;
        interfaceName = null;
        interfaceIp = null;
        inPolicy = null;
        outPolicy = null;

        if (treeSelection != null) {
            currentSelectionType = treeSelection.getType();
            deviceSerial = treeSelection.getDeviceSerial();
            routerName = treeSelection.getRouterName();
            interfaceName = treeSelection.getInterfaceName();
            if (deviceSerial != null) {
                // Keeps the historical flow controller pointed at the newly selected device
                // whenever that controller is registered.
                if (controllers.has(Controllers.NETFLOW_HISTORICAL)) {
                    NFHistoricalController nfHistoricalController = (NFHistoricalController) controllers
                            .get(Controllers.NETFLOW_HISTORICAL);
                    nfHistoricalController.setSelectedDeviceSerial(deviceSerial);
                }

                if (interfaceName != null) {
                    monitorModel.getRouter(deviceSerial);
                    // The interface IP and both policies are filled only when the monitor model
                    // knows the interface; otherwise they stay null and policy-sensitive items end
                    // up disabled.
                    InterfaceMonitorModel imm = monitorModel.getInterface(deviceSerial, interfaceName);
                    if (imm != null) {
                        interfaceIp = imm.getIpAddressString();
                        inPolicy = monitorModel.getServicePolicy(deviceSerial, interfaceName, InterfaceDirection.INPUT);
                        outPolicy = monitorModel.getServicePolicy(deviceSerial, interfaceName, InterfaceDirection.OUTPUT);
                    }
                    RouteMapMonitorModel routeMapModel = monitorModel.getRouteMap(deviceSerial, interfaceName);
                    if (routeMapModel != null) {
                        routeMap = routeMapModel.getName();
                    } else {
                        routeMap = null;
                    }
                }
            }
        }

        // With home or a group selected in the tree, the first known router or interface in the topology selection takes over
        if (((currentSelectionType == SelectionType.HOME)
                || (currentSelectionType == SelectionType.GROUP))
                && (topologySelectionManager.getSelection() != null)
                && (!topologySelectionManager.getSelection().isEmpty())) {
            // The first entry in the set's iteration order whose device has a router monitor model
            // wins. An InterfaceId gives TOPOLOGY_INTERFACE with its interface data, and a
            // DeviceSerial gives TOPOLOGY_ROUTER. Other entries are skipped, and if none matches,
            // the tree's HOME or GROUP stands.
            Iterator iter = topologySelectionManager.getSelection().iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof InterfaceId) {
                    DeviceSerial serial = ((InterfaceId) obj).getDeviceSerial();
                    RouterMonitorModel model = monitorModel.getRouter(serial);
                    if (model != null) {
                        this.deviceSerial = serial;
                        currentSelectionType = SelectionType.TOPOLOGY_INTERFACE;
                        this.routerName = model.getSystemName();
                        interfaceName = ((InterfaceId) obj).getInterfaceName();
                        InterfaceMonitorModel imm = monitorModel.getInterface(deviceSerial, interfaceName);
                        if (imm != null) {
                            interfaceIp = imm.getIpAddressString();
                            inPolicy = monitorModel.getServicePolicy(deviceSerial, interfaceName, InterfaceDirection.INPUT);
                            outPolicy = monitorModel.getServicePolicy(deviceSerial, interfaceName, InterfaceDirection.OUTPUT);
                        }
                        break;
                    }
                } else if (obj instanceof DeviceSerial) {
                    DeviceSerial serial = (DeviceSerial) obj;
                    RouterMonitorModel model = monitorModel.getRouter(serial);
                    if (model != null) {
                        currentSelectionType = SelectionType.TOPOLOGY_ROUTER;
                        this.deviceSerial = serial;
                        this.routerName = model.getSystemName();
                        break;
                    }
                }
            }
        }
        // Refresh order: selection-aware items first, then view items, then the revert item when
        // QoS configuration is licensed, so that its state overrides updateState, and the
        // technology-dependent items last.
        for (LiveActionMenuItem item : liveActionMenuItems) {
            item.updateState();
        }
        updateViewMenu();

        if (this.licenseFeatures.isQosConfigurationEnabled())
            updateRestoreAutosaveMenuItem();

        updateTechnology();
    }

    /**
     * Enabled only with a device selected, the CONFIGURE_REMOTE_DEVICE_BASIC capability and
     * existing restore info. The label then names the user; for example, username ops gives the
     * revert text followed by " by user 'ops'". Otherwise the plain revert text is used.
     */
    private void updateRestoreAutosaveMenuItem() {
        RestoreInfo restoreInfo = null;
        if (deviceSerial != null && services.getCurrentUserManager()
                .hasCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_BASIC)) {
            restoreInfo = services.getDeviceConfigManager().getRestoreInfo(deviceSerial);
        }

        restoreAutosaveSnapshotMenuItem.setEnabled(restoreInfo != null);
        String restoreItemName = restoreInfo != null
                ? String.format("%s by user '%s'", MenuStrings.Qos.REVERT_QOS_CONFIG, restoreInfo.getUsername())
                : MenuStrings.Qos.REVERT_QOS_CONFIG;
        restoreAutosaveSnapshotMenuItem.setText(restoreItemName);

    }

    /**
     * Applies isHomeOrGroupSelected to every tracked view item, skipping the null separator
     * entries.
     */
    private void updateViewMenu() {
        for (JMenuItem item : viewMenuItems) {
            if (item != null) {
                item.setEnabled(isHomeOrGroupSelected());
            }
        }
    }

    /**
     * Each block runs only under the license that made the constructor build its items, so the
     * item fields it touches exist whenever the block runs.
     */
    private void updateTechnology() {

        if (services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled()) {

            // System view means a home-like selection on the NETFLOW tab; device view means a tree
            // DEVICE selection on that tab. Refresh needs the system view, while merged flows and
            // color mapping accept either. Example: DEVICE on NETFLOW enables merged flows and
            // color mapping but not refresh.
            boolean isNetflowSystemView = isHome() && currentTechnologyType == TechnologyType.NETFLOW;
            boolean isNetflowDeviceView = currentSelectionType == SelectionType.DEVICE
                    && currentTechnologyType == TechnologyType.NETFLOW;

            flowRefreshSystemViewMenuItem.setEnabled(isNetflowSystemView);
            showMergedFlowsCheckBoxItem.setEnabled(isNetflowSystemView || isNetflowDeviceView);
            boolean setMergedFlows = false;
            // Outside the system view the checkbox shows the DEVICE view settings, even while it
            // is disabled.
            NFViewId viewId = isNetflowSystemView ? NFViewId.getInstance(NFViewId.Type.SYSTEM)
                    : NFViewId.getInstance(NFViewId.Type.DEVICE);
            NFViewSettingsManager manager = services.getNFViewSettingsManager();
            NFViewSettings nfViewSettings = manager.getViewSettings(viewId);
            setMergedFlows = nfViewSettings.shouldUseMergedFlows();
            showMergedFlowsCheckBoxItem.setSelected(setMergedFlows);
            flowColorMappingItem.setEnabled(isNetflowSystemView || isNetflowDeviceView);

        }
        if (services.getClientLicensePropertiesService().getLicenseFeatures().isRoutingEnabled()) {
            boolean isInterfaceSelected = currentSelectionType == SelectionType.TOPOLOGY_INTERFACE;
            // Route refresh is available on both the ROUTING and NEXT_HOP_ROUTING tabs. The
            // submenu's final state is the OR of its two items, which both equal isRoutingView
            // here.
            boolean isRoutingView = currentTechnologyType == TechnologyType.ROUTING
                    || currentTechnologyType == TechnologyType.NEXT_HOP_ROUTING;

            refreshRoutesMenu.setEnabled(isRoutingView);
            refreshAllMenuItem.setEnabled(isRoutingView);
            refreshSpecifiedMenuItem.setEnabled(isRoutingView);
            refreshRoutesMenu.setEnabled(refreshAllMenuItem.isEnabled() || refreshSpecifiedMenuItem.isEnabled());

            applyRouteMapInterfaceItem.setVisible(isInterfaceSelected);
            applyRouteMapItem.setVisible(!isInterfaceSelected);

            removeRouteMapInterfaceItem.setVisible(isInterfaceSelected);
            removeRouteMapItem.setVisible(!isInterfaceSelected);
        }
    }

    /**
     * Stores the new set and recomputes the cache; updateSelection reads the context's current
     * selection rather than this stored field.
     */
    class TopologySelectionListener implements SelectionListener<Set> {
        public void selectionChanged(SelectionEvent<Set> event) {
            topologySelection = event.getNewSelection();
            updateSelection();
        }
    }

    /**
     * Tab changes update only the technology-dependent items. Selection-aware items need no
     * refresh because updateState never reads the technology type.
     */
    class MenuTechnologyTabListener implements TechnologyTabListener {
        public void technologyTabSelectionChanged(TechnologyType oldType, TechnologyType newType) {
            currentTechnologyType = newType;
            updateTechnology();
        }
    }

    /**
     * Home-like selections, which the flow menu treats as the system view. It calls equals on
     * currentSelectionType, so that field must be non-null.
     */
    private boolean isHome() {
        return (currentSelectionType.equals(SelectionType.HOME))
                || (currentSelectionType.equals(SelectionType.GROUP))
                || (currentSelectionType.equals(SelectionType.TOPOLOGY_ROUTER))
                || (currentSelectionType.equals(SelectionType.TOPOLOGY_DEVICE))
                || (currentSelectionType.equals(SelectionType.TOPOLOGY_INTERFACE));
    }

    /**
     * Opens a routing report over the last 24 hours for the cached device, with the fallback below
     * when no device is selected.
     */
    private JMenuItem getRoutingReportMenuItem() {
        JMenuItem item = new JMenuItem(MenuStrings.Routing.ROUTING);
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showDeprecationDialogForReports();

                Date endDate = new Date();
                Date startDate = new Date(endDate.getTime() - 86400000L); //24 hours

                // With no device selected, the device field is set to the first historical device
                // by system name that has interfaces before the report opens. That value stays in the field until the
                // next selection change.
                if (deviceSerial == null) {
                    Map<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services.getHistoricalDeviceInfoService()
                            .getAllHistoricalDevicesInfoMap();
                    if (globalDeviceInfoMap.isEmpty()) {
                        JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class,
                                MainMenuBar.this);
                        JOptionPane.showMessageDialog(parent,
                                "No devices have been added to the application.", "Unable to launch Routing Reports",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }

                    if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
                        ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
                        return;
                    }

                    List<HistoricalDeviceInfo2> deviceInfos = new ArrayList<HistoricalDeviceInfo2>(
                            globalDeviceInfoMap.values());
                    Collections.sort(deviceInfos, new HistoricalDeviceInfo2SystemNameComparator());
                    // Removing an element shifts the rest down, so index-- re-reads the same slot.
                    // Example: sorted [A (no interfaces), B (interfaces), C] removes A, index
                    // returns to 0 and B is found there, so B is chosen; entries after the first
                    // match are left alone.
                    for (int index = 0; index < deviceInfos.size(); index++) {
                        HistoricalDeviceInfo2 info = deviceInfos.get(index);
                        Set<String> interfaceNames = ClientReportUtils.getInterfaceNames(services, info);
                        if (!interfaceNames.isEmpty()) {
                            break;
                        }
                        deviceInfos.remove(info);
                        index--;
                    }
                    // Reached when no historical device has any interfaces; it reuses the message
                    // shown for an empty device map.
                    if (deviceInfos.isEmpty()) {
                        JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class,
                                MainMenuBar.this);
                        JOptionPane.showMessageDialog(parent,
                                "No devices have been added to the application.", "Unable to launch Routing Reports",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    deviceSerial = deviceInfos.get(0).getDeviceSerial();

                }

                RoutingReportParams routingReportParams = new RoutingReportParams(deviceSerial);
                RoutingReportingUtils.invokeReport(services, deviceSerial, startDate, endDate, routingReportParams, null);
            }

        });
        item.setEnabled(true);
        return item;
    }

    /**
     * QoS report over the same 24-hour window, built with both standard and comparison parameters
     * for one device.
     */
    private JMenuItem getNewQosCustomizeReportMenuItem() {
        JMenuItem item = new JMenuItem(MenuStrings.Qos.QOS);

        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showDeprecationDialogForReports();

                Date endDate = new Date();
                Date startDate = new Date(endDate.getTime() - 86400000L); //24 hours

                // Same selection fallback as the routing report: the field is set to the first
                // historical device by system name that has interfaces, and the report opens for that device.
                if (deviceSerial == null) {
                    Map<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services.getHistoricalDeviceInfoService()
                            .getAllHistoricalDevicesInfoMap();
                    if (globalDeviceInfoMap.isEmpty()) {
                        JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class,
                                MainMenuBar.this);
                        JOptionPane.showMessageDialog(parent,
                                "No devices have been added to the application.", "Unable to launch QoS Reports",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }

                    if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
                        ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
                        return;
                    }

                    List<HistoricalDeviceInfo2> deviceInfos = new ArrayList<HistoricalDeviceInfo2>(
                            globalDeviceInfoMap.values());
                    Collections.sort(deviceInfos, new HistoricalDeviceInfo2SystemNameComparator());
                    // Same shift-and-recheck loop as the routing report. If every device lacks
                    // interfaces, the list ends empty and the dialog below is shown.
                    for (int index = 0; index < deviceInfos.size(); index++) {
                        HistoricalDeviceInfo2 info = deviceInfos.get(index);
                        Set<String> interfaceNames = ClientReportUtils.getInterfaceNames(services, info);
                        if (!interfaceNames.isEmpty()) {
                            break;
                        }
                        deviceInfos.remove(info);
                        index--;
                    }
                    if (deviceInfos.isEmpty()) {
                        JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class,
                                MainMenuBar.this);
                        JOptionPane.showMessageDialog(parent,
                                "No devices have been added to the application.", "Unable to launch QoS Reports",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    deviceSerial = deviceInfos.get(0).getDeviceSerial();
                }

                QosReportParams qosReportParams = new QosReportParams(deviceSerial);
                ComparisonReportParams comparisonParams = new ComparisonReportParams(deviceSerial);
                QosReportUtils.invokeReport(services, deviceSerial, startDate, endDate, qosReportParams,
                        comparisonParams, null);
            }
        });
        return item;
    }

    /**
     * setAction replaces the item's text with the action's name, which this unnamed action leaves
     * unset, so the text is set again afterwards.
     */
    private JMenuItem getQosAuditMenuItem() {
        JMenuItem item = new JMenuItem(MenuStrings.Qos.AUDIT);
        item.setAction(getQosAuditReportAction());
        item.setEnabled(true);
        item.setText("Audit");
        return item;
    }

    /**
     * Maps the cached device to the interfaces a report should cover: only the selected interface,
     * or else every interface the monitor model lists for it. The map is empty when no device is
     * selected.
     */
    private Map<DeviceSerial, List<String>> getDeviceMap() {

        Map<DeviceSerial, List<String>> deviceMap = new HashMap<DeviceSerial, List<String>>();
        if (deviceSerial != null) {
            if (interfaceName == null) {
                deviceMap.put(deviceSerial, getInterfaceNames(deviceSerial));
            } else {
                List<String> interfaceNames = new ArrayList<String>();
                interfaceNames.add(interfaceName);
                deviceMap.put(deviceSerial, interfaceNames);
            }
        }
        return deviceMap;
    }

    /**
     * Interface names appear in the order the monitor model returns them for that router.
     */
    private List<String> getInterfaceNames(final DeviceSerial serial) {

        List<String> interfaceNames = new ArrayList<String>();

        HierarchyMonitorModel model = services.getHierarchyMonitorModel();
        for (InterfaceMonitorModel interfaceModel : model.getInterfacesForRouter(serial)) {
            interfaceNames.add(interfaceModel.getName());
        }
        return interfaceNames;

    }

    /**
     * A new QosAuditReportAction is built on every click, using the parent window looked up at
     * that moment.
     */
    private AbstractAction getQosAuditReportAction() {
        return new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                QosAuditReportAction action = new QosAuditReportAction(getParentWindow(), services);
                action.executeBuildReport();
            }
        };
    }

    /**
     * Called when the Flow, Tools or Reports menu opens. It re-enables group management and limits
     * playback to a tree DEVICE selection under the NETFLOW tab; playbackItem is null without the
     * historical flow license.
     */
    public void menuSelected(MenuEvent e) {
        groupMenu.setEnabled(true);
        if (currentTechnologyType == TechnologyType.NETFLOW) {
            if (playbackItem != null) {
                playbackItem.setEnabled(currentSelectionType == SelectionType.DEVICE);
            }
        } else {
            if (playbackItem != null) {
                playbackItem.setEnabled(false);
            }
        }
    }

    public void menuDeselected(MenuEvent e) {

    }

    public void menuCanceled(MenuEvent e) {

    }

    /**
     * customDashboard stays null until the Custom Dashboard item has opened one, so this must only
     * be called after that has happened.
     */
    public void disposeCustomDashboard() {
        customDashboard.dispose();
    }
}

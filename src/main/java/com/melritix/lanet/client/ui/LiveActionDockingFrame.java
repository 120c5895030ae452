/*
 * Builds and wires the client's main docking window: it reads license flags, registers controllers
 * in a shared registry, builds one system topology panel per licensed technology, and places them
 * in a tabbed workspace beside a dashboard frame and a details frame. The constructor's call order
 * matters. License flags are read first. Controllers and the group service come next, then the
 * selection manager, then the panels and tab pane. The menu and status bars, docking frames and
 * saved window state follow. All topologies share a group of layouts and a common system topology
 * controller, and they share view state with the QoS topology. Closing saves the topology layout,
 * NetFlow settings and tab choice, detaches listeners, and logs out.
 */
package com.melritix.lanet.client.ui;

import com.jidesoft.action.CommandMenuBar;
import com.jidesoft.docking.DefaultDockableHolder;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.utils.SystemInfo;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.jung.control.CreationHandler;
import com.melritix.commons.jung.layout.LayoutUtils;
import com.melritix.commons.jung.layout.RadialSatelliteLayout;
import com.melritix.commons.jung.layout.SharingVertexLayout;
import com.melritix.commons.jung.layout.SimpleVertexLayout;
import com.melritix.commons.jung.layout.SwitchedVertexLayout;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.swing.CompositePopupHandler;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediatorMonitorModelListener;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.event.NFSystemShowPathAnalysisFlowEvent;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.service.CSPAdvisoryManager;
import com.melritix.lanet.client.core.service.CSPSystemTopologyLayout;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.QoSReportStatusManager;
import com.melritix.lanet.client.core.service.StatusMessageManager;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.topology.SystemTopologyLayoutPersistorTimer;
import com.melritix.lanet.client.ui.actions.LanClientActions;
import com.melritix.lanet.client.ui.advisory.AdvisoryAlertFactory;
import com.melritix.lanet.client.ui.advisory.AdvisoryPopupManager;
import com.melritix.lanet.client.ui.dashboard.LiveActionDashboardDockableFrame;
import com.melritix.lanet.client.ui.dashboard.LiveActionDetailsDockableFrame;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardFrame;
import com.melritix.lanet.client.ui.ipsla.IpSlaDocumentComponent;
import com.melritix.lanet.client.ui.ipsla.system.IpslaSystemTopology;
import com.melritix.lanet.client.ui.ipsla.system.IpslaSystemTopologyPanel;
import com.melritix.lanet.client.ui.ipsla.system.IpslaSystemTopologyPopupHandler;
import com.melritix.lanet.client.ui.ipsla.system.IpslaTopologyActionHandler;
import com.melritix.lanet.client.ui.layer2.LanDocumentComponent;
import com.melritix.lanet.client.ui.layer2.system.LanSystemTopology;
import com.melritix.lanet.client.ui.layer2.system.LanSystemTopologyPopupHandler;
import com.melritix.lanet.client.ui.menu.MainMenuBar;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.NetflowDocumentComponent;
import com.melritix.lanet.client.ui.netflow.system.NetflowSystemTopologyPanel;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.preferences.SecurityLevel;
import com.melritix.lanet.client.ui.qos.QoSDocumentComponent;
import com.melritix.lanet.client.ui.qos.system.QosSystemTopology;
import com.melritix.lanet.client.ui.qos.system.QosSystemTopologyPanel;
import com.melritix.lanet.client.ui.qos.system.QosTopologyPopupHandler;
import com.melritix.lanet.client.ui.routing.RoutingDocumentComponent;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.client.ui.status.MainStatusBar;
import com.melritix.lanet.client.ui.status.MainStatusBarProxy;
import com.melritix.lanet.client.ui.status.MainStatusBarProxyListener;
import com.melritix.lanet.client.ui.technology.NoLicenseTechnologyDocumentComponent;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.TopologyActionHandler;
import com.melritix.lanet.client.ui.topology.data.LiveActionServiceLookupDataTransformer;
import com.melritix.lanet.client.ui.topology.layout.TabularInterfaceSatelliteLayout;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayouts;
import com.melritix.lanet.client.ui.topology.legend.IpSlaSystemTopologyLegend;
import com.melritix.lanet.client.ui.topology.legend.LanTopologyLegend;
import com.melritix.lanet.client.ui.topology.legend.NetflowTopologyLegend;
import com.melritix.lanet.client.ui.topology.legend.QosSystemTopologyLegend;
import com.melritix.lanet.client.ui.topology.legend.RoutingSystemTopologyLegend;
import com.melritix.lanet.client.ui.topology.system.CommonSystemTopologyPopupHandler;
import com.melritix.lanet.client.ui.topology.system.DeviceLayout2;
import com.melritix.lanet.client.ui.topology.system.GnoLayoutConfigListener;
import com.melritix.lanet.client.ui.topology.system.GnoRadialLayout;
import com.melritix.lanet.client.ui.topology.system.GroupLayout2;
import com.melritix.lanet.client.ui.topology.system.InterfaceLayoutSystemTopology;
import com.melritix.lanet.client.ui.topology.system.InterfaceLayoutSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.IpslaSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.LanSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.LanSystemTopologyPanel;
import com.melritix.lanet.client.ui.topology.system.LanTopologyOptions;
import com.melritix.lanet.client.ui.topology.system.LiveActionSystemServiceLookupDataTransformer;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.NFSystemTopologyActionHandler;
import com.melritix.lanet.client.ui.topology.system.NFSystemTopologyPopupHandler;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.NextHopSystemTopology;
import com.melritix.lanet.client.ui.topology.system.NextHopSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.NextHopSystemTopologyPopupHandler;
import com.melritix.lanet.client.ui.topology.system.NoLicenseSystemTopologyPanel;
import com.melritix.lanet.client.ui.topology.system.QosSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopology;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopologyPanel;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopologyPopupHandler;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyCreationHandler;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyDeviceRadiusTransformer;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.client.ui.topology.system.TechnologySystemTopologyController;
import com.melritix.lanet.client.ui.topology.ui.layout.persistence.SystemTopologyLayoutPersister;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.core.advisory.AdvisoryListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.collections15.Transformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Docking frame that owns the technology tabs, the dashboard and details frames, the status bar
 * proxy, and the shutdown sequence. It subscribes to the NetFlow system controller so that a
 * path-analysis event can move the UI to the NetFlow tab.
 */
@SuppressWarnings({"unchecked"})
public class LiveActionDockingFrame extends DefaultDockableHolder implements ModelSubscriber {
    // Static and changed by the constructor, which appends " - " and the network node name.
    // setTitleBarClassification builds the visible title from this value, so the suffix it adds
    // never piles up across preference changes.
    private static String title = "LiveNX";
    // Profile key handed to the docking layout persistence, so layouts are saved and loaded under
    // this key in the layout directory.
    private static final String PROFILE_NAME = "LiveNX";
    // These keys are the names the dashboard and details frames are created with. expandDashBoard,
    // collapseDashBoard and initUserInterface look the frames up by the same strings, so renaming
    // one side breaks frame lookup.
    public static final String DASHBOARD_DOCKABLEFRAME_KEY = "Devices";
    public static final String DETAILS_DOCKABLEFRAME_KEY = "Details";

    /**
     * Topology repaint interval in milliseconds.
     */
    @SuppressWarnings({"unused"})
    public static final long TOPOLOGY_REPAINT_INTERVAL = 1000 * 10;
    // Passed to setAnchorAtCenter on the flow, next-hop, routing, IP SLA, LAN and blank
    // topologies. The QoS topology is never given it.
    private static final boolean SYSTEM_TOPOLOGY_ANCHOR_AT_CENTER = false;
    private static final boolean SHOW_INIT_STATS = true;
    // Static dashboard width. createDashBoard reads it for the preferred and minimum width (200 at
    // first). expandDashBoard overwrites it with the live dashboard width, and collapseDashBoard
    // reads it back, so the width survives an expand/collapse round trip.
    public static int width = 200;

    // Formats elapsed milliseconds for logTimeDuration's debug lines only.
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();
    private WindowAdapter windowListener;

    private final ClientServices services;
    private final ClientPreferences preferences;
    // Registry of controllers keyed by the Controllers enum. It is filled by addGroupControllers,
    // addNetflowControllers and each create*Panel method, and handed to menus, the status bar,
    // document components and popup handlers. setupTechnologyPanels scans it after the tabs are
    // built, so every topology controller must be added before that scan.
    private final ObjectWrapper<Controllers> controllers = new ObjectWrapper<Controllers>();
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;
    private final LicenseFeatures licenseFeatures;
    private final FlowColorMappingManager flowColorMappingManager;
    private final StatusMessageManager statusMessageManager;
    private final QoSReportStatusManager qosReportStatusManager;
    private final MainStatusBarProxy statusBarProxy;
    private final NFViewSettingsManager nfViewSettingsManager;

    private final SelectionManager selectionManager;
    // Selection context for topology selections, given to every topology's action and popup
    // handlers, to the menu bar and to the common system topology controller.
    private final BasicSelectionContext<Set> topologySelectionManager = new BasicSelectionContext<Set>();
    // Tracks the selected technology tab. It is registered as the tab pane's change listener and
    // given the tabs right after setupTechnologyPanels. update uses it to switch to the NetFlow
    // tab.
    private TechnologyTabSelectionManager technologySelectionManager = new TechnologyTabSelectionManager();

    // docking components
    private DockingManager dockingManager;

    // UI components
    private JTabbedPane techTabPane; // Also used as a workspace tab container
    // layouts
    private GroupLayout2 groupLayout;

    // group service
    private ClientGroupService groupService;
    // Interface layout derived from the master interface layout. It is passed unwrapped into every
    // topology's layout, unlike the other layouts, which non-QoS topologies get wrapped in
    // SharingVertexLayout.
    private MultiRingInterfaceLayout2 sharedInterfaceLayout;
    // Controller for the interface-layout topology. It always heads the list given to the common
    // system topology controller.
    private InterfaceLayoutSystemTopologyController interfaceLayoutController;

    // Common controller built from every technology topology controller. It is injected into the
    // group layout, the data transformer, the master layouts, the generic-object layout and the
    // radius transformer after they were created.
    private SystemTopologyController commonSystemTopologyController;
    // Always built, even without a QoS license, because every other topology calls shareViewState
    // with it and the layout persister is constructed with it.
    private QosSystemTopology qosSystemTopology;

    // Set only under a NetFlow license. The constructor and cleanupNetflowResources cast it to
    // MainStatusBarProxyListener under the same license check.
    private SystemTopologyPanel flowTopologyPanel;
    // Null without a routing license. It is still passed to the main menu bar.
    private RoutingSystemTopologyPanel routingTopologyPanel;
    // Null without a LAN license. setupTechnologyPanels checks it before calling initOptions.
    private LanSystemTopologyPanel layer2TopologyPanel;

    // Created by createDetailsFrame. It stays unavailable in the docking manager except while the
    // dashboard is expanded.
    private LiveActionDetailsDockableFrame detailsFrame;

    private MainStatusBar mainStatusBar;

    // Per-device mediator, set only under a NetFlow license. addNetflowControllers gives it DEVICE
    // and INTERFACE controllers for each router.
    private NFControllerMediator deviceLevelControllerMediator;
    // Kept so that cleanupNetflowResources can remove the same listener instance from the monitor
    // model.
    private NFControllerMediatorMonitorModelListener nfControllerMediatorMonitorModelListener;

    // Set in addNetflowControllers before the tabs are built, because
    // createFlowSystemTopologyPanel passes it to the flow action handler.
    private NFSystemController netflowSystemController;

    // Kept so that close can unregister exactly the listener that the constructor registered.
    private final PreferenceChangeListener securityLevelPreferencesListener;

    private AnimationController animationController;

    // These defaults are overwritten by initLicenseSettings before any method reads them.
    private boolean qosMonitorLicenseEnabled = true;
    private boolean netFlowLicenseEnabled = true;
    private boolean routingLicenseEnabled = true;
    private boolean ipslaLicenseEnabled = true;
    private boolean lanLicenseEnabled = true;

    // Created in setupTechnologyPanels with the QoS topology and all shared layouts. It is
    // published through services and restored from the server-side layout node.
    private SystemTopologyLayoutPersister systemTopologyLayoutPersistor;
    private static final Logger LOGGER = LogManager.getLogger();

    // Saves the topology layout periodically once started. close runs one final store through it
    // and then stops it.
    private SystemTopologyLayoutPersistorTimer systemTopologyLayoutPersistorTimer;

    private final String networkNodeName;
    private final boolean dashboardEnabled;

    private MainMenuBar commandBar;
    // Guards the dashboard window's hide listener so it is added only once. Other code can read or
    // reset the guard through the public accessors.
    private boolean isComponentListenerAdded = false;
    private LiveActionDashboardDockableFrame dashboard;

    // Builds the window in a fixed order. License flags, then controllers (which set
    // groupService), then the SelectionManager that needs groupService, then the panels and tab
    // pane that need the selection manager, then the menu, status bar and docking frames that need
    // the tab pane, and finally the saved window state. The status bar proxy can only be made
    // after initUserInterface has created mainStatusBar.
    public LiveActionDockingFrame(final ClientServices services, final String networkNodeName, boolean dashboardEnabled) throws HeadlessException {
        super(title);
        // Fails fast on a null services object, since nearly every field below is fetched from it.
        ValidationUtils.checkNull(services);
        LOGGER.debug("{} start initialization", () -> getClass().getSimpleName());
        // The time is taken only when debug logging is on. Otherwise it is 0, and logTimeDuration
        // does nothing.
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        this.networkNodeName = networkNodeName;
        String serverAddress = networkNodeName;
        LiveActionDockingFrame.title += " - " + serverAddress;
        this.dashboardEnabled = dashboardEnabled;
        this.setTitle(LiveActionDockingFrame.title);

        // On macOS this system property supplies the name shown in the application menu, so it
        // gets the same title as the window.
        if (SystemInfo.isMacOSX()) {
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", LiveActionDockingFrame.title);
        }

        this.services = services;
        configManager = services.getSdfConfigManager();
        licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        monitorModel = services.getHierarchyMonitorModel();
        nfViewSettingsManager = services.getNFViewSettingsManager();

        flowColorMappingManager = services.getFlowColorMappingManager();

        statusMessageManager = services.getStatusMessageManager();
        qosReportStatusManager = services.getQosReportStatusManager();
        preferences = services.getClientPreferences();

        // The advisory manager is given this frame as its UI parent before the alert listener is
        // attached.
        CSPAdvisoryManager advisoryManager = services.getAdvisoryManager();
        advisoryManager.initUiComponents(services, this);
        // Advisories may arrive on any thread, so each popup is handed to the Swing event thread.
        // One popup manager is created per listener and reused for every advisory.
        advisoryManager.addAdvisoryListener(new AdvisoryListener() {

            private AdvisoryPopupManager popupManager = new AdvisoryPopupManager(services, new AdvisoryAlertFactory(services));

            @Override
            public void advisoryReceived(final Advisory advisory) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        popupManager.displayAdvisoryAlert(advisory);
                    }
                });
            }
        });

        // Installs the close and state-change handlers before anything else, so a close always
        // routes through close().
        initWindowListener();

        // Must run before addControllers and setupTechnologyPanels, which branch on the license
        // flags.
        initLicenseSettings();

        // Must precede the SelectionManager, which is built with groupService. It must also
        // precede the flow panel, whose action handler needs netflowSystemController.
        addControllers();


        selectionManager = new SelectionManager(configManager, groupService);

        // Creates techTabPane and all topology panels. technologySelectionManager can only receive
        // the tabs after this.
        setupTechnologyPanels();
        technologySelectionManager.setTechnologyTabs(techTabPane);
        // Needs techTabPane and routingTopologyPanel from the previous step. It creates
        // mainStatusBar, the dashboard and the details frame.
        initUserInterface();
        // Runs after initUserInterface because restoring an expanded dashboard needs
        // dockingManager and detailsFrame.
        loadWindowPreferences();

        // Custom Dashboard
        ThreadManagement.getSharedExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Both lookups run on the shared executor, off the constructor's thread. Only
                // their results are passed to the Swing event thread below, where the dashboard
                // window is touched.
                String flexSearchString = services.getNFSystemDashboardService().getFlexSearchString();
                boolean isAdminUser = services.getCurrentUserManager().getRole() == Role.ADMIN;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Fetches the dashboard window instance tied to this frame. The hide
                        // listener below clears the combined-dashboard button whenever that window
                        // is hidden.
                        DashboardFrame dashboardFrame = DashboardFrame.getInstance(services, LiveActionDockingFrame.this);
                        // Prevents a second hide listener on the same window. Code that swaps the
                        // window instance can reset the flag through
                        // setIsComponentListenerAddedToCombinedDashboardFrame.
                        if (!isComponentListenerAdded) {
                            dashboardFrame.addComponentListener(new ComponentAdapter() {
                                @Override
                                public void componentHidden(ComponentEvent e) {
                                    // Clears the button state when the dashboard window is hidden
                                    dashboard.setCombinedDashboardButtonSelectedState(false);
                                }
                            }
                            );
                            isComponentListenerAdded = true;
                        }
                        // Role and flex search string are pushed as static settings keyed by
                        // services, not through the instance.
                        DashboardFrame.setIsAdminUser(services, isAdminUser);
                        DashboardFrame.setParameters(services, flexSearchString);
                    }
                });
            }
        });

        // Seeded with the current tab and selection type. From then on it follows status messages,
        // QoS report status, selection changes and tab changes through the four registrations
        // below, and close removes all four.
        statusBarProxy = new MainStatusBarProxy(mainStatusBar, technologySelectionManager.getSelectedTechnology(), selectionManager.getSelection().getType());
        statusMessageManager.addListener(statusBarProxy);
        qosReportStatusManager.addListener(statusBarProxy);
        selectionManager.addSelectionListener(statusBarProxy);
        technologySelectionManager.addTechnologyTabListener(statusBarProxy);

        // The flow panel also feeds the status bar. Without a NetFlow license flowTopologyPanel is
        // null, so the registration is skipped.
        if (netFlowLicenseEnabled) {
            statusBarProxy.addStatusSourceListener((MainStatusBarProxyListener) flowTopologyPanel);
        }

        // Restores the classification suffix at startup. The listener below keeps the title
        // current when the same preference key changes.
        String securityLevelPreferences = preferences.getGeneralStringPreference("secirutyLevel");
        setTitleBarClassification(com.melritix.lanet.client.ui.preferences.SecurityLevel.getEnumForName(securityLevelPreferences));
        securityLevelPreferencesListener = new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent evt) {
                setTitleBarClassification(SecurityLevel.getEnumForName(evt.getNewValue()));
            }
        };

        preferences.addGeneralPreferencesListener(securityLevelPreferencesListener, "secirutyLevel");

        logTimeDuration(startTime, () -> getClass().getSimpleName() + " initialized");
    }

    // Logs the elapsed time since startTime only when debug logging is on, and builds the message
    // lazily through the supplier. For example, a startTime 1500 ms before the call logs the
    // description followed by " in " and the formatted 1500 ms.
    private void logTimeDuration(long startTime, java.util.function.Supplier<String> description) {
        if (LOGGER.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            LOGGER.debug(description.get() + " in " + timeIntervalFormat.format(endTime - startTime));
        }
    }

    // Needs the dashboard created in initUserInterface. Calling it earlier dereferences a null
    // field.
    public void setCombinedDashboardButtonSelectionState(boolean isSelected) {
        dashboard.setCombinedDashboardButtonSelectedState(isSelected);
    }

    public boolean isComponentListenerAddedToCombinedDashboardFrame() {
        return isComponentListenerAdded;
    }

    public void setIsComponentListenerAddedToCombinedDashboardFrame(boolean isComponentListenerAdded) {
        this.isComponentListenerAdded = isComponentListenerAdded;
    }

    // Uses the static base title, so switching level replaces the suffix rather than appending.
    // With base title T, None gives "T", and any other level gives "T - " plus that level's
    // toString.
    private void setTitleBarClassification(com.melritix.lanet.client.ui.preferences.SecurityLevel securityLevel) {
        if (securityLevel == com.melritix.lanet.client.ui.preferences.SecurityLevel.None) {
            this.setTitle(LiveActionDockingFrame.title);
        } else {
            this.setTitle(LiveActionDockingFrame.title + " - " + securityLevel.toString());
        }
    }

    // Shutdown order: dispose the custom dashboard if open, store the topology layout under a
    // progress window, hide the combined dashboard, persist NetFlow settings and the tab choice,
    // detach the status bar proxy and the preference listener, stop the layout timer, then log
    // out. The timer is stopped only after the final store has run.
    private void close() {
        // The custom dashboard is disposed only when the preference records it as open.
        if (preferences.getCustomBooleanPreference("isCustomDashboardOpen", false)) {
            commandBar.disposeCustomDashboard();
        }

        // Performs one last layout store through the timer, so changes made since the last
        // scheduled save are kept.
        Runnable topologySaveTask = new Runnable() {
            @Override
            public void run() {
                systemTopologyLayoutPersistorTimer.executeStoreLayout();
            }
        };

        UiUtils.runWithProgressWindow(topologySaveTask, LiveActionDockingFrame.this, "Saving Topology Layout");

        // The lookup may yield null when no dashboard window was ever created, so it is checked
        // before hiding.
        DashboardFrame dashboard = DashboardFrame.getInstance(services);
        if (dashboard != null && dashboard.isVisible()) {
            dashboard.setVisible(false);
        }

        // Runs before savePreferences. With NetFlow licensed, it persists view settings and shuts
        // down the NetFlow system controller.
        cleanupNetflowResources();
        savePreferences();

        selectionManager.removeSelectionListener(statusBarProxy);
        technologySelectionManager.removeTechnologyTabListener(statusBarProxy);
        statusMessageManager.removeListener(statusBarProxy);
        qosReportStatusManager.removeListener(statusBarProxy);

        systemTopologyLayoutPersistorTimer.stopTimer();
        preferences.removeGeneralPreferencesListener(securityLevelPreferencesListener, "secirutyLevel");

        // Failures are logged as warnings and do not stop the rest of shutdown, so the window
        // still closes.
        Runnable logoutTask = new Runnable() {
            @Override
            public void run() {
                try {
                    services.getLoginService().logout();
                } catch (Exception e) {
                    LOGGER.warn("failed to log out", e);
                }
            }
        };

        UiUtils.runWithProgressWindow(logoutTask, LiveActionDockingFrame.this, "Logging out...");

        LOGGER.info("END ##############################################################");
    }

    // Runs the full close sequence, then ends the JVM with status 0.
    public void exit() {
        close();
        System.exit(0);
    }

    // Stores the selected tab by title, not index, because the set of tabs depends on licenses.
    // loadWindowPreferences matches it back by title. With no tabs the selected index is -1 and
    // getTitleAt throws.
    private void savePreferences() {
        // last tab selection
        int index = techTabPane.getSelectedIndex();
        preferences.putGeneralStringPreference("technologyTab", techTabPane.getTitleAt(index));

    }

    // Undoes only what addNetflowControllers and the constructor set up under the NetFlow license,
    // so the same flag guards it. The controller comes from the registry under NETFLOW_SYSTEM,
    // where addNetflowControllers put it.
    private void cleanupNetflowResources() {
        if (netFlowLicenseEnabled) {
            statusBarProxy.removeStatusSourceListener((MainStatusBarProxyListener) flowTopologyPanel);
            nfViewSettingsManager.persistSettings();
            monitorModel.removeMonitorModelListener(nfControllerMediatorMonitorModelListener);

            NFSystemController systemController = (NFSystemController) controllers.get(Controllers.NETFLOW_SYSTEM);
            systemController.shutdown();
        }
    }

    // Registered both as window listener and as window state listener. State changes such as
    // maximize save the window preferences, and windowClosing runs close().
    private void initWindowListener() {
        windowListener = new WindowAdapter() {

            @Override
            public void windowStateChanged(WindowEvent e) {
                super.windowStateChanged(e);
                // Saves on each state change so that a maximized or restored state persists, not
                // just moves and resizes.
                ClientPreferencesUtils.saveWindowPreference(preferences, LiveActionDockingFrame.this);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                // EXIT_ON_CLOSE ends the JVM after window listeners have run, so this close() call
                // is the only shutdown path when the user closes the window.
                close();
            }
        };
        this.addWindowListener(windowListener);
        this.addWindowStateListener(windowListener);
    }

    // Copies each license feature into a flag once. Later code uses the flags, except
    // setupTechnologyPanels, which asks licenseFeatures again for LAN.
    private void initLicenseSettings() {
        qosMonitorLicenseEnabled = licenseFeatures.isQosMonitoringEnabled();
        netFlowLicenseEnabled = licenseFeatures.isNetFlowEnabled();
        routingLicenseEnabled = licenseFeatures.isRoutingEnabled();
        ipslaLicenseEnabled = licenseFeatures.isIpSlaEnabled();
        lanLicenseEnabled = licenseFeatures.isLanEnabled();
    }

    // Sets the look and feel and the icon, configures file-based layout persistence, then adds the
    // menu bar, status bar and workspace. The two docking frames are added inside a begin/load
    // pair so the saved layout is applied to them.
    private void initUserInterface() {
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Installed before any of this method's components are built, so they pick up the look and
        // feel.
        LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
        this.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        // The window cannot shrink below 800 by 600 pixels.
        this.setMinimumSize(new Dimension(800, 600));
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Persistence Options
        File dataDir = FileManagement.getAppDataDir();
        // The mkdir result is ignored, so an existing directory is used as is.
        File defaultDir = new File(dataDir, "layout");
        defaultDir.mkdir();

        // Layouts are kept as files in that directory under PROFILE_NAME. Java preferences are not
        // used for them.
        getLayoutPersistence().setLayoutDirectory(defaultDir.getAbsolutePath());
        getLayoutPersistence().setProfileKey(PROFILE_NAME);
        getLayoutPersistence().setUsePref(false);
        getDockingManager().setOutlineMode(0);
        getDockingManager().setAllowedDockSides(15);

        // MenuBar
        getContentPane().add(createMainMenuBar(), BorderLayout.PAGE_START);

        // StatusBar
        mainStatusBar = createStatusBar();
        // Created here because the constructor builds the status bar proxy around it afterwards.
        getContentPane().add(mainStatusBar, BorderLayout.PAGE_END);

        // Workspace
        dockingManager = getDockingManager();
        // The workspace holds only the tab pane, centered, until expandDashBoard clears it.
        dockingManager.getWorkspace().setLayout(new BorderLayout());
        dockingManager.getWorkspace().add(techTabPane, BorderLayout.CENTER);

        // Begin Load
        dockingManager.beginLoadLayoutData();

        // Frames added after beginLoadLayoutData and before loadLayoutData receive their positions
        // from the saved layout. The dashboard reference is kept for the button-state calls.
        dashboard = createDashBoard();
        dockingManager.addFrame(dashboard);
        getDockingManager().addFrame(createDetailsFrame());

        // Applies the saved layout to the frames just added. When no saved layout exists, each
        // frame's init mode, side and index take effect.
        dockingManager.loadLayoutData();

        // Prevents the detailFrame from being save in layout.
        getDockingManager().setFrameUnavailable(DETAILS_DOCKABLEFRAME_KEY);

        logTimeDuration(startTime, () -> "User interface initialized");
    }

    // Restores the last tab by title, then window bounds, then the dashboard's expanded state.
    // After that it attaches a listener that saves bounds on every move or resize.
    private void loadWindowPreferences() {
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // last tab selection
        String selectedTab = preferences.getGeneralStringPreference("technologyTab");

        // If the stored title is null or names a tab that is absent, for example because its
        // license was removed, no index matches and the pane keeps its default selection.
        for (int i = 0; i < techTabPane.getTabCount(); i++) {
            if (techTabPane.getTitleAt(i).equals(selectedTab)) {
                techTabPane.setSelectedIndex(i);
                break;
            }
        }

        // location and size
        ClientPreferencesUtils.loadWindowPreferences(preferences, this);

        // The expanded state is restored by running the same expand routine the UI uses.
        boolean isExpanded = preferences.getGeneralBooleanPreference("dashboardExpanded");
        if (isExpanded) {
            expandDashBoard();
        }

        // Each move and resize rewrites the window preferences, so the last bounds are kept.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                ClientPreferencesUtils.saveWindowPreference(preferences, LiveActionDockingFrame.this);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                ClientPreferencesUtils.saveWindowPreference(preferences, LiveActionDockingFrame.this);
            }
        });

        logTimeDuration(startTime, () -> "Window preferences loaded");
    }

    // Group controllers are always registered. NetFlow controllers are registered only under a
    // NetFlow license.
    private void addControllers() {
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        addGroupControllers();

        if (netFlowLicenseEnabled) {
            addNetflowControllers();
        }

        logTimeDuration(startTime, () -> "Controllers initialized");
    }

    // Also sets groupService and animationController. The selection manager, group layout, LAN
    // topology and every create*Panel's view sharing depend on these.
    private void addGroupControllers() {
        groupService = services.getGroupService();
        animationController = services.getAnimationController();
        controllers.add(Controllers.ANIMATION, animationController);
    }

    // Registers the NetFlow mediator, system controller and historical controller. It subscribes
    // this frame for update events, and gives every router currently in the monitor model a system
    // registration plus device and interface controllers.
    private void addNetflowControllers() {
        // Common netflow
        deviceLevelControllerMediator = services.getNFControllerMediator();
        controllers.add(Controllers.NETFLOW_MEDIATOR, services.getNFControllerMediator());

        // System
        netflowSystemController = services.getNFSystemController();
        // Subscribes this frame so update receives path-analysis events from the system
        // controller.
        netflowSystemController.addSubscriber(this);
        controllers.add(Controllers.NETFLOW_SYSTEM, netflowSystemController);


        // Historical
        NFHistoricalController historicalController = services.getNFHistoricalController();
        controllers.add(Controllers.NETFLOW_HISTORICAL, historicalController);

        // Covers only routers already known at startup. The listener registered at the end of this
        // method handles the monitor model's later changes.
        for (RouterMonitorModel routerModel : monitorModel.getRouters()) {

            //register the device with the netflow system controller
            DeviceSerial serial = routerModel.getSerial();
            netflowSystemController.addDevice(serial);

            //add an mediator for each device and each interface
            deviceLevelControllerMediator.addController(NFControllerType.DEVICE, serial);
            // Each device gets two mediator controllers, one of DEVICE type and one of INTERFACE
            // type, both keyed by the device serial.
            deviceLevelControllerMediator.addController(NFControllerType.INTERFACE, serial);
        }

        // Add listener for adding / removing devices.
        nfControllerMediatorMonitorModelListener = new NFControllerMediatorMonitorModelListener(deviceLevelControllerMediator);
        // Removed again in cleanupNetflowResources through the field holding this instance.
        monitorModel.addMonitorModelListener(nfControllerMediatorMonitorModelListener);
    }

    // Creates the master and shared layouts and the tab pane with all panels. It then gathers the
    // registered technology controllers into the common system topology controller, injects that
    // controller into the layouts, restores the saved layout, initializes the controller, and
    // starts the periodic layout save.
    private void setupTechnologyPanels() {
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // These master layouts are what the persister saves and restores. Per-topology layouts are
        // derived from them.
        DeviceLayout2 masterDeviceLayout = new DeviceLayout2();
        MultiRingInterfaceLayout2 masterInterfaceLayout = new MultiRingInterfaceLayout2(services, false);
        // Created before the common controller exists. setSystemTopologyController later injects
        // the controller into it.
        LiveActionSystemServiceLookupDataTransformer dataTransformer = new LiveActionSystemServiceLookupDataTransformer(services, masterInterfaceLayout);

        NetworkTopology interfaceLayoutSystemTopology = new InterfaceLayoutSystemTopology(TopologyLayouts.getInterfaceLayoutSystemLayout(masterDeviceLayout, masterInterfaceLayout));
        interfaceLayoutSystemTopology.setVertexDataTransformer(dataTransformer);
        // Built ahead of the tabs and always placed first in the list given to the common
        // controller.
        interfaceLayoutController = new InterfaceLayoutSystemTopologyController(interfaceLayoutSystemTopology);
        logTimeDuration(startTime, () -> "Initialized interface layout system controller");

        // Shared / detached layouts
        sharedInterfaceLayout = new MultiRingInterfaceLayout2(masterInterfaceLayout, services, false);

        // The normal subnet layout and a second one of the same size. The switched layout below
        // chooses between them per vertex.
        TabularInterfaceSatelliteLayout subnetLayout = new TabularInterfaceSatelliteLayout(150, 135, 30);
        TabularInterfaceSatelliteLayout loadingSubnetLayout = new TabularInterfaceSatelliteLayout(150, 135, 30);
        GnoRadialLayout genericNetworkObjectLayout = new GnoRadialLayout(Object.class, 150, 0, Math.PI / 10);
        // Keeps the generic-object layout in step with configuration changes. It is registered
        // with the config manager.
        SdfConfigListener gnoLayoutConfigListener = new GnoLayoutConfigListener(genericNetworkObjectLayout);
        configManager.addSdfConfigListener(gnoLayoutConfigListener);

        SimpleVertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout = new SimpleVertexLayout<>(TopologyAnnotation.class);
        // Annotation positions are exempt from layout resets.
        topologyAnnotationLayout.setEnableResetLayout(false);
        CreationHandler<Object, Object> creationHandler = new SystemTopologyCreationHandler(this, services);

        // Subnet layout that decides per vertex through evaluate, based on whether the owning
        // device is still loading. The owning device is found by walking vertex to neighboring
        // InterfaceId to neighboring DeviceSerial. Results are cached in neighborMap.
        VertexLayout<Object, Object, Object> switchedSubnetLayout = new SwitchedVertexLayout<Object, Object, Object>(subnetLayout, loadingSubnetLayout) {

            // Cache from vertex to owning device serial. It is filled lazily by getDeviceSerial
            // and pruned in startIteration.
            private final Map<Object, DeviceSerial> neighborMap = new HashMap<>();
            // Set in init and cleared in releaseView. Lookups use it between those two calls.
            private Graph<Object, Object> graph;

            @Override
            public void init(VertexLayout<Object, Object, Object> parentLayout, Graph<Object, Object> graph, RenderContext<Object, Object> renderContext, VisualizationViewer<Object, Object> view, Dimension size) {
                super.init(parentLayout, graph, renderContext, view, size);
                this.graph = graph;
            }

            @Override
            public void releaseView() {
                super.releaseView();
                graph = null;
            }

            // Drops cache entries whose vertex or device has left the graph, or whose two ends are
            // no longer adjacent. Dropped vertices are resolved again on the next getDeviceSerial
            // call.
            public void startIteration() {
                for (Iterator<Map.Entry<Object, DeviceSerial>> i = neighborMap.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry<Object, DeviceSerial> entry = i.next();
                    Object vertex = entry.getKey();
                    DeviceSerial neighbor = entry.getValue();
                    if (graph.containsVertex(vertex) && graph.containsVertex(neighbor) && graph.isNeighbor(vertex, neighbor)) {
                        continue;
                    }
                    i.remove();
                }
            }

            // True when no owning device can be found, or when its router is not in the LOADING
            // state. For example, a vertex whose device's true status is LOADING yields false.
            protected boolean evaluate(Object vertex) {
                DeviceSerial deviceSerial = getDeviceSerial(vertex);
                return (deviceSerial == null || !isLoading(deviceSerial));
            }

            // A null vertex is rejected. A vertex without an interface neighbor, or an interface
            // without a device neighbor, yields null, and nothing is cached for it, so it is
            // looked up again next time.
            private DeviceSerial getDeviceSerial(Object vertex) {
                if (vertex == null) {
                    throw new IllegalArgumentException("vertex is null");
                }

                DeviceSerial deviceSerial = neighborMap.get(vertex);
                if (deviceSerial == null) {

                    // resolve the device through the neighboring interface
                    InterfaceId interfaceId = LayoutUtils.getNeighbor(graph, vertex, InterfaceId.class);
                    deviceSerial = (interfaceId != null)

                            ? LayoutUtils.getNeighbor(graph, interfaceId, DeviceSerial.class) : null;
                    if (deviceSerial != null) {
                        neighborMap.put(vertex, deviceSerial);
                    }
                }
                return deviceSerial;
            }

            // A device missing from the monitor model counts as not loading.
            private boolean isLoading(DeviceSerial deviceSerial) {
                RouterMonitorModel rmm;
                return (rmm = monitorModel.getRouter(deviceSerial)) != null && rmm.getTrueStatus() == QosNodeStatus.LOADING;
            }
        };
        // Derived from the master device layout and handed to every topology. The QoS topology
        // uses it directly, and the others get it wrapped in SharingVertexLayout.
        DeviceLayout2 deviceLayout = new DeviceLayout2(masterDeviceLayout);

        // Must exist before createTechnologyTabbedPane, because every topology layout is built
        // with it.
        groupLayout = new GroupLayout2(groupService);
        SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer = new SystemTopologyDeviceRadiusTransformer();

        // Tabs
        techTabPane = createTechnologyTabbedPane(dataTransformer, deviceLayout, switchedSubnetLayout, genericNetworkObjectLayout, topologyAnnotationLayout, creationHandler, deviceRadiusTransformer);

        // Collects the interface-layout controller plus every registered controller that is a
        // TechnologySystemTopologyController, in Controllers enum order. This only works after the
        // tabs have registered their topology controllers.
        List<TechnologySystemTopologyController<?>> technologySystemTopologyControllers = new ArrayList<>();
        technologySystemTopologyControllers.add(interfaceLayoutController);
        for (Controllers controllerType : Controllers.values()) {
            if (controllers.has(controllerType)) {
                Object controller = controllers.get(controllerType);
                if (controller instanceof TechnologySystemTopologyController) {
                    TechnologySystemTopologyController<?> technologySystemTopologyController = (TechnologySystemTopologyController<?>) controller;
                    technologySystemTopologyControllers.add(technologySystemTopologyController);
                }
            }
        }

        // Built with the subnet layout, not the switched one. The collected list decides which
        // technologies it coordinates.
        commonSystemTopologyController = new SystemTopologyController(
                services,
                technologySystemTopologyControllers,
                topologySelectionManager,
                technologySelectionManager,
                subnetLayout
        );

        // Each of these objects was built before the common controller existed, so it is injected
        // now.
        groupLayout.setSystemTopologyController(commonSystemTopologyController);
        dataTransformer.setSystemTopologyController(commonSystemTopologyController);
        masterDeviceLayout.setSystemTopologyController(commonSystemTopologyController);
        masterInterfaceLayout.setSystemTopologyController(commonSystemTopologyController);
        genericNetworkObjectLayout.setCommonSystemTopologyController(commonSystemTopologyController);
        deviceRadiusTransformer.setSystemTopologyController(commonSystemTopologyController);

        LanClientActions lanClientActions = services.getLanClientActions();
        // Hands the shared registry to the LAN client actions before the common topology
        // controller is registered in it.
        services.getLanClientActions().setControllers(controllers);
        controllers.add(Controllers.COMMON_SYSTEM_TOPOLOGY, commonSystemTopologyController);

        // Built with the QoS topology, the master layouts, the tabular subnet layout, the
        // generic-object and annotation layouts, and the group layout. It is the set saved and
        // restored as the system topology layout.
        systemTopologyLayoutPersistor = new SystemTopologyLayoutPersister(qosSystemTopology, masterDeviceLayout, masterInterfaceLayout, subnetLayout, genericNetworkObjectLayout, topologyAnnotationLayout, groupLayout);
        services.setSystemTopologyLayoutPersister(systemTopologyLayoutPersistor);

        CSPSystemTopologyLayout cspSystemTopologyLayout = services.getCSPSystemTopologyLayout();
        PropNode layoutNode = cspSystemTopologyLayout.getLayout();
        try {
            // A restore failure is logged, and startup continues without the saved positions.
            systemTopologyLayoutPersistor.restore(layoutNode);
        } catch (PropNodePersistenceException ex) {
            LOGGER.error("failed to restore system topology layout", ex);
        }

        // Runs after the layout restore, so the controller starts from the restored positions.
        commonSystemTopologyController.init();

        // Under a LAN license, the LAN client actions follow selection and tab changes. The
        // layer-2 panel's options are initialized only when that panel was created.
        if (licenseFeatures.isLanEnabled()) {
            if (layer2TopologyPanel != null) {
                layer2TopologyPanel.initOptions();
            }

            selectionManager.addSelectionListener(lanClientActions);
            technologySelectionManager.addTechnologyTabListener(lanClientActions);
        }

        // Start the persistor
        systemTopologyLayoutPersistorTimer = new SystemTopologyLayoutPersistorTimer(services, systemTopologyLayoutPersistor);
        // Periodic saving starts only after the restore, with an interval argument of 1000 * 60 =
        // 60000.
        systemTopologyLayoutPersistorTimer.startTimer(1000 * 60);
    }

    // Builds the menu bar from the shared managers and registry. It seeds the menu bar with the
    // title of the selected tab, so at least one tab must exist. The menu bar is registered as a
    // selection listener.
    private CommandMenuBar createMainMenuBar() {
        commandBar = new MainMenuBar(services,
                controllers,
                selectionManager,
                topologySelectionManager,
                technologySelectionManager,
                routingTopologyPanel, dashboardEnabled, networkNodeName);

        commandBar.setSelectedTechnologyType(techTabPane.getTitleAt(techTabPane.getSelectedIndex()));
        commandBar.setStretch(true);
        commandBar.setMenuBar(true);
        selectionManager.addSelectionListener(commandBar);

        return commandBar;
    }

    // The status bar receives the shared registry so it can reach registered controllers.
    private MainStatusBar createStatusBar() {
        return new MainStatusBar(services, controllers);
    }

    // Creates the dashboard frame without title bar, maximize or autohide. Its preferred height is
    // Short.MAX_VALUE so it fills the side vertically, and its width comes from the static width
    // field. The frame is registered for selection changes before selecting home.
    private LiveActionDashboardDockableFrame createDashBoard() {
        LiveActionDashboardDockableFrame dashboard = new LiveActionDashboardDockableFrame(
                DASHBOARD_DOCKABLEFRAME_KEY,
                selectionManager,
                topologySelectionManager,
                technologySelectionManager,
                services,
                controllers,
                this);

        dashboard.setInitMode(4);
        // collapseDashBoard docks the dashboard back with this same side value.
        dashboard.getContext().setInitSide(8);
        dashboard.getContext().setInitIndex(0);
        dashboard.setAvailableButtons(16);
        dashboard.setShowTitleBar(false);
        dashboard.setMaximizable(false);
        dashboard.setAutohidable(false);

        dashboard.setPreferredSize(new Dimension(width, Short.MAX_VALUE));
        dashboard.setMinimumSize(new Dimension(width, 240));

        selectionManager.addSelectionListener(dashboard);
        // Runs after the listener registration, so the dashboard's own home selection happens with
        // it already listening.
        dashboard.selectHome();

        return dashboard;
    }

    // Creates the details frame 240 pixels wide, not floatable, maximizable or autohidable. It
    // listens to selection changes. initUserInterface marks it unavailable right after loading the
    // layout.
    private LiveActionDetailsDockableFrame createDetailsFrame() {
        detailsFrame = new LiveActionDetailsDockableFrame(DETAILS_DOCKABLEFRAME_KEY, services);

        detailsFrame.getContext().setInitMode(4);
        detailsFrame.getContext().setInitSide(4);
        detailsFrame.getContext().setInitIndex(0);

        detailsFrame.setAvailableButtons(4);
        detailsFrame.setFloatable(false);
        detailsFrame.setMaximizable(false);
        detailsFrame.setAutohidable(false);

        detailsFrame.setPreferredSize(new Dimension(240, Short.MAX_VALUE));
        detailsFrame.setMinimumSize(new Dimension(240, 200));

        selectionManager.addSelectionListener(detailsFrame);

        return detailsFrame;
    }

    // Adds one document tab per licensed technology in the order QoS, NetFlow, routing, IP SLA,
    // LAN. The QoS topology panel is always created because the other topologies and the persister
    // depend on it. Every created panel, including an unlicensed QoS one, gets the same
    // command-bar button synchronizer.
    private JTabbedPane createTechnologyTabbedPane(LiveActionServiceLookupDataTransformer dataTransformer, DeviceLayout2 deviceLayout, VertexLayout<Object, Object, Object> subnetLayout,
            RadialSatelliteLayout<Object, Object, GenericNetworkObjectId, Object> genericNetworkObjectLayout, SimpleVertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout,
            CreationHandler<Object, Object> creationHandler, SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer) {
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        LiveActionTabbedPane tabbedPane = new LiveActionTabbedPane();

        // The technology selection manager is told about every tab change.
        tabbedPane.addChangeListener(technologySelectionManager);

        List<SystemTopologyPanel> topologyPanels = new ArrayList<>();

        // Runs even without a QoS license, because it sets qosSystemTopology, which later
        // topologies share view state with.
        SystemTopologyPanel qosTopologyPanel = createQosSystemTopologyPanel(dataTransformer, deviceLayout, subnetLayout, genericNetworkObjectLayout, topologyAnnotationLayout, creationHandler);
        topologyPanels.add(qosTopologyPanel);

        // Sets the selection to home before any document component is created.
        selectionManager.selectHome();

        // Without a QoS license the QoS panel is built but never shown as a tab.
        if (this.qosMonitorLicenseEnabled) {
            tabbedPane.add(new QoSDocumentComponent(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, qosTopologyPanel));
        }

        logTimeDuration(startTime, () -> "QoS system topology panel initialized");

        // setup new flow display
        startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // Also sets flowTopologyPanel, which the constructor and cleanupNetflowResources use under
        // the same license flag.
        if (netFlowLicenseEnabled) {
            flowTopologyPanel = createFlowSystemTopologyPanel(dataTransformer, deviceLayout, subnetLayout, genericNetworkObjectLayout, topologyAnnotationLayout, creationHandler);
            topologyPanels.add(flowTopologyPanel);

            tabbedPane.add(new NetflowDocumentComponent(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, flowTopologyPanel));
        }
        logTimeDuration(startTime, () -> "Flow system topology panel initialized");

        // setup routing display
        startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // Also sets routingTopologyPanel, which createMainMenuBar reads later.
        if (routingLicenseEnabled) {
            routingTopologyPanel = createRoutingSystemTopologyPanel(dataTransformer, deviceLayout, subnetLayout, genericNetworkObjectLayout, topologyAnnotationLayout, creationHandler, deviceRadiusTransformer);

            topologyPanels.add(routingTopologyPanel);
            tabbedPane.add(new RoutingDocumentComponent(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, routingTopologyPanel));
        }
        logTimeDuration(startTime, () -> "Routing system topology panel initialized");

        // setup ip sla display
        startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        if (ipslaLicenseEnabled) {
            SystemTopologyPanel ipSlaTopologyPanel = createIpSlaSystemTopologyPanel(dataTransformer, deviceLayout, subnetLayout, genericNetworkObjectLayout, topologyAnnotationLayout, creationHandler, deviceRadiusTransformer);
            topologyPanels.add(ipSlaTopologyPanel);
            IpSlaDocumentComponent comp = new IpSlaDocumentComponent(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, ipSlaTopologyPanel);

            tabbedPane.add(comp);
        }
        logTimeDuration(startTime, () -> "IP SLA system topology panel initialized");

        // setup Lan display
        startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // Also sets layer2TopologyPanel, which setupTechnologyPanels checks before initializing
        // its options.
        if (lanLicenseEnabled) {
            layer2TopologyPanel = createLayer2SystemTopologyPanel(dataTransformer, deviceLayout, subnetLayout, genericNetworkObjectLayout, topologyAnnotationLayout, creationHandler, deviceRadiusTransformer);
            topologyPanels.add(layer2TopologyPanel);

            tabbedPane.add(new LanDocumentComponent(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, layer2TopologyPanel));
        }
        logTimeDuration(startTime, () -> "LAN system topology panel initialized");

        // One synchronizer is shared by every panel's command bar.
        SystemTopologyButtonSynchronizer buttonSynchronizer = new SystemTopologyButtonSynchronizer();
        for (SystemTopologyPanel topologyPanel : topologyPanels) {
            topologyPanel.initCommandBar(buttonSynchronizer);
        }

        // The tab pane listens for selection changes, registered after all tabs are added.
        selectionManager.addSelectionListener(tabbedPane);

        return tabbedPane;
    }

    /**
     * Create dummy panel for the technology which the license is not enabled.
     *
     * @param tabType the tab type
     * @return the document component
     * @deprecated no longer used.
     */
    @Deprecated
    private NoLicenseTechnologyDocumentComponent createNoLicenseComponent(TabType tabType) {
        // Builds a blank topology panel for the given tab type and wraps it in a document
        // component with the shared managers.
        SystemTopologyPanel noLicenseSystemTopologyPanel = createNoLicenseSystemTopologyPanel(tabType);

        NoLicenseTechnologyDocumentComponent comp = new NoLicenseTechnologyDocumentComponent(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, tabType, noLicenseSystemTopologyPanel);
        return comp;
    }

    // Sets the qosSystemTopology field and registers its controller under QOS_SYSTEM_TOPOLOGY. The
    // device, subnet, generic-object and annotation layouts are used directly here, while the
    // other topologies wrap them in SharingVertexLayout.
    private SystemTopologyPanel createQosSystemTopologyPanel(Transformer<Object, Object> dataTransformer, DeviceLayout2 deviceLayout, VertexLayout<Object, Object, Object> subnetLayout,
            RadialSatelliteLayout<Object, Object, GenericNetworkObjectId, Object> genericNetworkObjectLayout, SimpleVertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout,
            CreationHandler<Object, Object> creationHandler) {
        // The layout combines the shared interface layout with the group layout created in
        // setupTechnologyPanels.
        qosSystemTopology = new QosSystemTopology(TopologyLayouts.getQosSystemLayout(deviceLayout, sharedInterfaceLayout, subnetLayout, genericNetworkObjectLayout, topologyAnnotationLayout, groupLayout));
        qosSystemTopology.setName(TechnologyType.QOS.getDisplayName());

        qosSystemTopology.setCreationHandler(creationHandler);
        qosSystemTopology.setActionHandler(new TopologyActionHandler(services, selectionManager, topologySelectionManager));

        // Right-click menus combine QoS-specific entries with the common system topology entries.
        qosSystemTopology.setPopupHandler(new CompositePopupHandler(
                new QosTopologyPopupHandler(services, monitorModel, licenseFeatures),
                new CommonSystemTopologyPopupHandler(LiveActionDockingFrame.this, qosSystemTopology, monitorModel, configManager, genericNetworkObjectLayout, topologyAnnotationLayout, licenseFeatures,
                        topologySelectionManager, selectionManager, technologySelectionManager, controllers, services)));

        qosSystemTopology.setVertexDataTransformer(dataTransformer);
        qosSystemTopology.setEdgeDataTransformer(dataTransformer);

        qosSystemTopology.setLegend(new QosSystemTopologyLegend());

        // Legend visibility follows the same preference in every topology.
        qosSystemTopology.getLegend().setVisible(preferences.getGeneralBooleanPreference("showTopLegend"));

        QosSystemTopologyController qosSystemTopologyController = new QosSystemTopologyController(qosSystemTopology);
        controllers.add(Controllers.QOS_SYSTEM_TOPOLOGY, qosSystemTopologyController);
        QosSystemTopologyPanel qosSystemTopologyPanel = new QosSystemTopologyPanel(LiveActionDockingFrame.this, qosSystemTopologyController, services);
        return qosSystemTopologyPanel;
    }

    // Builds the flow topology from shared layouts, wires its action and popup handlers, seeds its
    // legend from the system view's color mapping, and registers its controller. It also joins
    // animation view sharing and shares view state with the QoS topology. Called only under a
    // NetFlow license, after netflowSystemController has been set.
    private SystemTopologyPanel createFlowSystemTopologyPanel(Transformer<Object, Object> dataTransformer, DeviceLayout2 deviceLayout, VertexLayout<Object, Object, Object> subnetLayout,
            RadialSatelliteLayout<Object, Object, GenericNetworkObjectId, Object> genericNetworkObjectLayout, SimpleVertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout,
            CreationHandler<Object, Object> creationHandler) {
        NetflowTopology netflowSystemTopology = new NetflowTopology(
                TopologyLayouts.getNetflowSystemLayout(
                        new SharingVertexLayout(deviceLayout),
                        sharedInterfaceLayout,
                        new SharingVertexLayout(subnetLayout),
                        new SharingVertexLayout(genericNetworkObjectLayout),
                        new SharingVertexLayout(topologyAnnotationLayout),
                        groupLayout),
                true
        );

        netflowSystemTopology.setCreationHandler(creationHandler);
        if (selectionManager == null)
            try {
                throw new Exception("usaku usaku");
            } catch (Exception e) {
                LOGGER.error("", e);
            }

        // The action handler gets the NetFlow system controller set in addNetflowControllers.
        netflowSystemTopology.setActionHandler(new NFSystemTopologyActionHandler(services,
                selectionManager,
                topologySelectionManager,
                netflowSystemController
        ));

        // Created before the panel exists. The panel is attached afterwards through
        // setFlexSearchVendor.
        NFSystemTopologyPopupHandler nfSystemTopologyPopupHandler = new NFSystemTopologyPopupHandler(
                this,
                genericNetworkObjectLayout,
                netflowSystemTopology,
                selectionManager,
                technologySelectionManager,
                services,
                controllers
        );
        netflowSystemTopology.setPopupHandler(new CompositePopupHandler(
                nfSystemTopologyPopupHandler,
                new CommonSystemTopologyPopupHandler(
                        LiveActionDockingFrame.this,
                        netflowSystemTopology,
                        monitorModel,
                        configManager,
                        genericNetworkObjectLayout,
                        topologyAnnotationLayout,
                        licenseFeatures,
                        topologySelectionManager,
                        selectionManager,
                        technologySelectionManager,
                        controllers,
                        services)
        ));

        netflowSystemTopology.setName(TechnologyType.NETFLOW.getDisplayName());
        netflowSystemTopology.setVertexDataTransformer(dataTransformer);
        netflowSystemTopology.setEdgeDataTransformer(dataTransformer);

        // The legend is built for the SYSTEM view id, the same id used to look up the view
        // settings below.
        NetflowTopologyLegend netflowSystemTopologyLegend = new NetflowTopologyLegend(services, false, NFViewId.getInstance(NFViewId.Type.SYSTEM));
        NFDisplayFilterClientManager displayFilterManager = services.getNFDisplayFilterManager();
        NFViewSettings viewSettings = nfViewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        ColorMappingType colorMappingType = viewSettings.getColorMappingType();

        // The legend's initial color-to-aggregate map comes from the system view's color mapping
        // type, the display filter repository, and the display filter selected in the view
        // settings.
        Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> legendData = NFAggregationUtils.getBaseColorMappingAggregateDataMap(
                colorMappingType,
                flowColorMappingManager,
                displayFilterManager.getRepositorySetCopy(),
                DisplayFilterUiUtilities2.getDisplayFilter(
                        viewSettings.getSelectedDisplayFilterUuid(),
                        displayFilterManager
                )
        );
        String legendTitle = NetflowTopologyLegend.getStandardLegendTitle(colorMappingType);

        netflowSystemTopologyLegend.setAggregateColorMapping(legendTitle, legendData);

        netflowSystemTopology.setLegend(netflowSystemTopologyLegend);
        netflowSystemTopology.getLegend().setVisible(preferences.getGeneralBooleanPreference("showTopLegend"));

        NetflowSystemTopologyController netflowSystemTopologyController = new NetflowSystemTopologyController(services, netflowSystemTopology, technologySelectionManager);
        controllers.add(Controllers.NETFLOW_SYSTEM_TOPOLOGY, netflowSystemTopologyController);
        // Joins the animation controller's view sharing, as the routing, IP SLA and LAN
        // controllers do.
        animationController.addTopologyControllerSharingView(netflowSystemTopologyController);

        NetflowSystemTopologyPanel netflowSystemTopologyPanel = new NetflowSystemTopologyPanel(
                netflowSystemTopologyController,
                controllers,
                services
        );

        // Flow topology specific settings
        netflowSystemTopology.setAnchorAtCenter(SYSTEM_TOPOLOGY_ANCHOR_AT_CENTER);

        // The flow topology follows the QoS topology's view state.
        netflowSystemTopology.shareViewState(qosSystemTopology);
        nfSystemTopologyPopupHandler.setFlexSearchVendor(netflowSystemTopologyPanel);

        return netflowSystemTopologyPanel;
    }

    // Builds two routing topologies, next-hop and routing protocol, both named with the routing
    // label and linked by one forwarding table selection context. Both controllers are registered,
    // join animation view sharing, and are given to the data transformer. A single routing panel
    // holds both views.
    private RoutingSystemTopologyPanel createRoutingSystemTopologyPanel(
            LiveActionServiceLookupDataTransformer dataTransformer,
            DeviceLayout2 deviceLayout,
            VertexLayout<Object, Object, Object> subnetLayout,
            RadialSatelliteLayout<Object, Object, GenericNetworkObjectId, Object> genericNetworkObjectLayout,
            SimpleVertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout,
            CreationHandler<Object, Object> creationHandler,
            SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer) {

        // Shared by both routing controllers and the panel, so a forwarding table selection is
        // seen by both views.
        BasicSelectionContext<ForwardingTableEntrySelection> forwardingTableSelectionContext = new BasicSelectionContext<>();

        NextHopSystemTopology nexthopSystemTopology = new NextHopSystemTopology(TopologyLayouts.getNextHopSystemLayout(new SharingVertexLayout(deviceLayout), sharedInterfaceLayout,
                new SharingVertexLayout(subnetLayout), new SharingVertexLayout(genericNetworkObjectLayout), new SharingVertexLayout(topologyAnnotationLayout), groupLayout));
        nexthopSystemTopology.setVertexDataTransformer(dataTransformer);
        nexthopSystemTopology.setEdgeDataTransformer(dataTransformer);
        nexthopSystemTopology.setName(MenuStrings.Routing.ROUTING);
        nexthopSystemTopology.setLegend(new RoutingSystemTopologyLegend());
        nexthopSystemTopology.getLegend().setVisible(preferences.getGeneralBooleanPreference("showTopLegend"));
        nexthopSystemTopology.setActionHandler(new TopologyActionHandler(LiveActionDockingFrame.this.services, LiveActionDockingFrame.this.selectionManager, topologySelectionManager));
        nexthopSystemTopology.setCreationHandler(creationHandler);
        NextHopSystemTopologyController nexthopSystemTopologyController = new NextHopSystemTopologyController(
                services,
                nexthopSystemTopology,
                technologySelectionManager,
                forwardingTableSelectionContext
        );
        controllers.add(Controllers.ROUTING_NEXT_HOP_TOPOLOGY, nexthopSystemTopologyController);
        animationController.addTopologyControllerSharingView(nexthopSystemTopologyController);
        // The data transformer gets the next-hop controller here and the routing controller
        // further down.
        dataTransformer.setNextHopSystemTopologyController(nexthopSystemTopologyController);

        RoutingSystemTopology routingSystemTopology = new RoutingSystemTopology(TopologyLayouts.getRoutingSystemLayout(new SharingVertexLayout(deviceLayout), sharedInterfaceLayout,
                new SharingVertexLayout(subnetLayout), new SharingVertexLayout(genericNetworkObjectLayout), new SharingVertexLayout(topologyAnnotationLayout), groupLayout, deviceRadiusTransformer));
        routingSystemTopology.setVertexDataTransformer(dataTransformer);
        routingSystemTopology.setEdgeDataTransformer(dataTransformer);
        routingSystemTopology.setName(MenuStrings.Routing.ROUTING);
        routingSystemTopology.setLegend(new RoutingSystemTopologyLegend());
        routingSystemTopology.getLegend().setVisible(preferences.getGeneralBooleanPreference("showTopLegend"));

        routingSystemTopology.setActionHandler(new TopologyActionHandler(LiveActionDockingFrame.this.services, LiveActionDockingFrame.this.selectionManager, topologySelectionManager));
        routingSystemTopology.setCreationHandler(creationHandler);
        RoutingSystemTopologyController routingSystemTopologyController = new RoutingSystemTopologyController(
                services,
                routingSystemTopology,
                technologySelectionManager, forwardingTableSelectionContext
        );
        controllers.add(Controllers.ROUTING_PROTOCOL_TOPOLOGY, routingSystemTopologyController);
        animationController.addTopologyControllerSharingView(routingSystemTopologyController);

        // The panel must exist before the popup handlers below, which both take it.
        RoutingSystemTopologyPanel routingSystemTopologyPanel = new RoutingSystemTopologyPanel(
                services,
                nexthopSystemTopologyController,
                routingSystemTopologyController,
                forwardingTableSelectionContext,
                technologySelectionManager);

        dataTransformer.setRoutingSystemTopologyController(routingSystemTopologyController);

        nexthopSystemTopology.setPopupHandler(new CompositePopupHandler(
                new NextHopSystemTopologyPopupHandler(services, routingSystemTopologyPanel),
                new CommonSystemTopologyPopupHandler(LiveActionDockingFrame.this, nexthopSystemTopology, monitorModel, configManager, genericNetworkObjectLayout, topologyAnnotationLayout, licenseFeatures,
                        topologySelectionManager, selectionManager, technologySelectionManager, controllers, services)));
        routingSystemTopology.setPopupHandler(new CompositePopupHandler(
                new RoutingSystemTopologyPopupHandler(services, routingSystemTopologyPanel),
                new CommonSystemTopologyPopupHandler(LiveActionDockingFrame.this, routingSystemTopology, monitorModel, configManager, genericNetworkObjectLayout, topologyAnnotationLayout, licenseFeatures,
                        topologySelectionManager, selectionManager, technologySelectionManager, controllers, services)));

        // Both routing topologies follow the QoS topology's view state.
        nexthopSystemTopology.setAnchorAtCenter(SYSTEM_TOPOLOGY_ANCHOR_AT_CENTER);
        nexthopSystemTopology.shareViewState(qosSystemTopology);

        routingSystemTopology.setAnchorAtCenter(SYSTEM_TOPOLOGY_ANCHOR_AT_CENTER);
        routingSystemTopology.shareViewState(qosSystemTopology);

        return routingSystemTopologyPanel;
    }

    // Builds the IP SLA topology from shared layouts plus the radius transformer and registers its
    // controller. Its action handler takes that controller, so the controller is created first. It
    // also joins animation view sharing and shares view state with the QoS topology.
    private SystemTopologyPanel createIpSlaSystemTopologyPanel(Transformer<Object, Object> dataTransformer,
            DeviceLayout2 deviceLayout,
            VertexLayout<Object, Object, Object> subnetLayout,
            RadialSatelliteLayout<Object, Object, GenericNetworkObjectId, Object> genericNetworkObjectLayout,
            SimpleVertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout,
            CreationHandler<Object, Object> creationHandler,
            SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer) {
        IpslaSystemTopology ipSlaSystemTopology = new IpslaSystemTopology(
                TopologyLayouts.getIpslaSystemLayout(
                        new SharingVertexLayout(deviceLayout),
                        sharedInterfaceLayout,
                        new SharingVertexLayout(subnetLayout),
                        new SharingVertexLayout(genericNetworkObjectLayout),
                        new SharingVertexLayout(topologyAnnotationLayout),
                        groupLayout,
                        deviceRadiusTransformer
                )
        );

        ipSlaSystemTopology.setName(TechnologyType.IPSLA.getDisplayName());
        ipSlaSystemTopology.setCreationHandler(creationHandler);
        // This controller also receives the topology selection context, which the other technology
        // controllers do not.
        IpslaSystemTopologyController ipSlaSystemTopologyController = new IpslaSystemTopologyController(
                services,
                ipSlaSystemTopology,
                technologySelectionManager,
                topologySelectionManager
        );
        controllers.add(Controllers.IPSLA_TOPOLOGY, ipSlaSystemTopologyController);
        animationController.addTopologyControllerSharingView(ipSlaSystemTopologyController);

        ipSlaSystemTopology.setActionHandler(new IpslaTopologyActionHandler(services,
                selectionManager,
                topologySelectionManager,
                configManager,
                ipSlaSystemTopologyController
        ));
        ipSlaSystemTopology.setPopupHandler(new CompositePopupHandler(
                new IpslaSystemTopologyPopupHandler(services,
                        monitorModel,
                        ipSlaSystemTopology,
                        topologySelectionManager,
                        selectionManager,
                        technologySelectionManager,
                        configManager,
                        licenseFeatures,
                        genericNetworkObjectLayout),
                new CommonSystemTopologyPopupHandler(LiveActionDockingFrame.this, ipSlaSystemTopology, monitorModel, configManager, genericNetworkObjectLayout, topologyAnnotationLayout, licenseFeatures,
                        topologySelectionManager, selectionManager, technologySelectionManager, controllers, services)));
        ipSlaSystemTopology.setVertexDataTransformer(dataTransformer);
        ipSlaSystemTopology.setEdgeDataTransformer(dataTransformer);

        ipSlaSystemTopology.setLegend(new IpSlaSystemTopologyLegend());
        ipSlaSystemTopology.getLegend().setVisible(preferences.getGeneralBooleanPreference("showTopLegend"));

        IpslaSystemTopologyPanel ipSlaSystemTopologyPanel = new IpslaSystemTopologyPanel(
                services,
                ipSlaSystemTopologyController
        );

        ipSlaSystemTopology.setAnchorAtCenter(SYSTEM_TOPOLOGY_ANCHOR_AT_CENTER);
        ipSlaSystemTopology.shareViewState(qosSystemTopology);
        return ipSlaSystemTopologyPanel;
    }

    // Builds a blank QoS-type topology on the no-license layout, named after the tab type. Its
    // controller is not added to the registry.
    private NoLicenseSystemTopologyPanel createNoLicenseSystemTopologyPanel(TabType tabType) {
        QosSystemTopology blankSystemTopology = new QosSystemTopology(TopologyLayouts.getNoLicenseSystemLayout());
        blankSystemTopology.setName(tabType.getDisplayName());

        QosSystemTopologyController qosSystemTopologyController = new QosSystemTopologyController(blankSystemTopology);
        NoLicenseSystemTopologyPanel noLicenseSystemTopologyPanel = new NoLicenseSystemTopologyPanel(tabType, qosSystemTopologyController, services);

        blankSystemTopology.setAnchorAtCenter(SYSTEM_TOPOLOGY_ANCHOR_AT_CENTER);

        return noLicenseSystemTopologyPanel;
    }

    // Builds the LAN topology with the group service, wires handlers and transformers, and
    // connects the legend to the controller's options. It registers the controller and gives it to
    // the data transformer, then joins animation view sharing and shares view state with the QoS
    // topology.
    private LanSystemTopologyPanel createLayer2SystemTopologyPanel(LiveActionServiceLookupDataTransformer dataTransformer,
            DeviceLayout2 deviceLayout,
            VertexLayout<Object, Object, Object> subnetLayout,
            RadialSatelliteLayout<Object, Object, GenericNetworkObjectId, Object> genericNetworkObjectLayout,
            SimpleVertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout,
            CreationHandler<Object, Object> creationHandler,
            SystemTopologyDeviceRadiusTransformer deviceRadiusTransformer
    ) {

        LanTopologyOptions lanTopologyOptions = new LanTopologyOptions(null, true, true);
        // The legend is created with the same options object the controller receives below, and it
        // listens for option changes.
        LanTopologyLegend legend = new LanTopologyLegend(true, lanTopologyOptions);
        LanSystemTopology topology = new LanSystemTopology(TopologyLayouts.getLayer2SystemLayout(new SharingVertexLayout(deviceLayout),
                sharedInterfaceLayout,
                new SharingVertexLayout(subnetLayout),
                new SharingVertexLayout(genericNetworkObjectLayout),
                new SharingVertexLayout(topologyAnnotationLayout),
                groupLayout,
                deviceRadiusTransformer), groupService);

        topology.setName(TechnologyType.LAYER2.getDisplayName());
        topology.setCreationHandler(creationHandler);
        topology.setActionHandler(new TopologyActionHandler(LiveActionDockingFrame.this.services, LiveActionDockingFrame.this.selectionManager, topologySelectionManager));
        topology.setPopupHandler(new CompositePopupHandler(
                new LanSystemTopologyPopupHandler(services),
                new CommonSystemTopologyPopupHandler(LiveActionDockingFrame.this, topology, monitorModel, configManager, genericNetworkObjectLayout, topologyAnnotationLayout, licenseFeatures,
                        topologySelectionManager, selectionManager, technologySelectionManager, controllers, services)));
        topology.setVertexDataTransformer(dataTransformer);
        topology.setEdgeDataTransformer(dataTransformer);
        topology.setLegend(legend);

        topology.setAnchorAtCenter(SYSTEM_TOPOLOGY_ANCHOR_AT_CENTER);
        topology.shareViewState(qosSystemTopology);

        LanSystemTopologyController lanSystemTopologyController = new LanSystemTopologyController(services, topology, technologySelectionManager);

        lanSystemTopologyController.addSystemTopologyOptionsListener(legend);
        // The options are stored under this frame's class name.
        lanSystemTopologyController.setOptions(this.getClass().getName(), lanTopologyOptions);

        controllers.add(Controllers.LAN_SYSTEM_TOPOLOGY, lanSystemTopologyController);
        dataTransformer.setLanSystemTopologyController(lanSystemTopologyController);
        animationController.addTopologyControllerSharingView(lanSystemTopologyController);
        return new LanSystemTopologyPanel(lanSystemTopologyController, services);
    }

    // Saves the current dashboard width into the static width, makes the details frame available
    // and active, and empties the workspace, which removes the tab pane. It then lets the
    // workspace take dockable frames and docks the dashboard into it. dockingManager and
    // detailsFrame must already exist.
    public void expandDashBoard() {
        width = dockingManager.getFrame(DASHBOARD_DOCKABLEFRAME_KEY).getWidth();
        dockingManager.setFrameAvailable(DETAILS_DOCKABLEFRAME_KEY);
        detailsFrame.setActiveState(true);
        dockingManager.getWorkspace().removeAll();
        dockingManager.getWorkspace().setAcceptDockableFrame(true);
        dockingManager.dockFrame(DASHBOARD_DOCKABLEFRAME_KEY, 16, 0);
    }

    // Reverses expandDashBoard. The dashboard is docked back on its initial side, and the
    // workspace refuses frames again and regains the tab pane. The details frame is deactivated
    // and made unavailable.
    public void collapseDashBoard() {
        // Reuses the width recorded by expandDashBoard.
        detailsFrame.setPreferredSize(new Dimension(width, Short.MAX_VALUE));
        dockingManager.dockFrame(DASHBOARD_DOCKABLEFRAME_KEY, 8, 0);
        dockingManager.getWorkspace().setAcceptDockableFrame(false);
        dockingManager.getWorkspace().add(techTabPane, BorderLayout.CENTER);
        detailsFrame.setActiveState(false);

        // Ensures that the detailsFrame is not saved in the layout
        dockingManager.setFrameUnavailable(DETAILS_DOCKABLEFRAME_KEY);
    }

    @Override
    public void update(ModelEvent event) {
        // Reacts only to path-analysis events. It returns the selection to home and then shows the
        // NetFlow tab, and each step is skipped when already in that state, so no redundant change
        // events fire.
        if (event instanceof NFSystemShowPathAnalysisFlowEvent) {
            SelectionManagerEvent selection = selectionManager.getSelection();
            if (selection.getType() != SelectionType.HOME) {
                selectionManager.selectHome();
            }
            if (technologySelectionManager.getSelectedTechnology() != TechnologyType.NETFLOW) {
                technologySelectionManager.selectTechnologyTab(TechnologyType.NETFLOW);
            }
        }
    }

    // Exposed so that other components can reach the status bar proxy. It is null until the
    // constructor reaches the proxy creation.
    public MainStatusBarProxy getStatusBarProxy() {
        return statusBarProxy;
    }
}

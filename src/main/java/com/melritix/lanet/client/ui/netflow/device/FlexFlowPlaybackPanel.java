/*
 * Shows historical flow playback for one device: a flow table above a topology view, with a
 * playback bar and a search bar on top. The constructor gets the device's playback controller from
 * the mediator, builds the table, topology, report action and listeners, and only then subscribes
 * this panel. From then on, each NFEvent from the controller rebuilds the table's columns,
 * reapplies the saved sort and mirrors the table's selected flow into the topology. Settings,
 * color, address, custom-application, preference and filter changes all lead to refreshView, which
 * reloads data at a chosen level and restarts a running playback timer. close() removes the
 * manager listeners and controller subscriptions, stops the timer and saves the search string,
 * leaving the panel unusable.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.event.NFEmptyEvent;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalPlaybackStateBean;
import com.melritix.lanet.client.core.netflow.flex.AbstractFlexFlowTableModel;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableColumnPersister;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableColumnSorter;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableHeaderListener;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableSelectionListener;
import com.melritix.lanet.client.core.netflow.flex.PersistentFlexFlowTableModel;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackTimerRequest;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.client.ui.bar.NFPlaybackBar;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchBar;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchListener;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchTextField;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsChangeListener;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.action.CollapseTableAction;
import com.melritix.lanet.client.ui.netflow.action.NFHistoricalDeviceReportAction;
import com.melritix.lanet.client.ui.netflow.action.NFTableListener;
import com.melritix.lanet.client.ui.netflow.event.FlowSelectionEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.event.SelectEndPointEvent;
import com.melritix.lanet.client.ui.netflow.util.NFDynamicConfigResult;
import com.melritix.lanet.client.ui.netflow.util.NFDynamicConfigUtil;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.client.ui.topology.NetflowHistoricalTopologyPopupHandler;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.client.ui.topology.PlaybackDeviceTopologyController;
import com.melritix.lanet.client.ui.topology.legend.NetflowTopologyLegend;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeListener;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeEvent;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;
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

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFlowPlaybackPanel extends TechnologyPanel implements
        NFViewSettingsChangeListener,
        NetflowColorMappingChangeListener,
        IpAddressPropertiesChangeListener,
        CustomApplicationChangeListener,
        PreferenceChangeListener,
        NFDisplayFilterChangeListener,
        ModelSubscriber,
        FlexSearchVendor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every view-settings read, settings listener and view event in this panel uses this playback
     * view id, so the search string, end-point type, display filter and technology selection are
     * always those of the historical playback view.
     */
    private NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK);

    private final Window parent;
    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private final String deviceInfoIpAddress;
    /**
     * Per-device controller taken from the mediator in the constructor; it runs the synchronous
     * commands of refreshView and close, delivers model events to update(), and relays selection
     * events between the table and topology subscribers.
     */
    private final NFPlaybackController netflowController;
    private NFPlaybackBar bar;
    private PlaybackDeviceTopologyController topologyController;
    private FlexFlowTable table;
    private AbstractFlexFlowTableModel tableModel;
    private final FlexFlowTemplateConfigurationManager flexFlowConfigManager;
    private final FlowOptionsTypeManager optionsTypeManager = FlowOptionsTypeManager.DEFAULT_INSTANCE;
    /**
     * Matches flow entries to technology types using every known definition, falling back to
     * UNKNOWN; update() hands it to NFDynamicConfigUtil when it builds the per-event column
     * configuration.
     */
    private final FlowTechnologyTypeEntryMatcher matcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());

    private NetflowTopologyLegend netflowTopologyLegend;
    private final ClientServices clientServices;
    private final ClientPreferences preferences;
    private final IpAddressProperties ipAddressProperties;
    private final CustomApplicationsManager customApplicationsManager;
    private final FlowColorMappingManager flowColorMappingManager;

    private final NFViewSettingsManager viewSettingsManager;
    private final NFDisplayFilterClientManager displayFilterManager;
    private NFHistoricalDeviceReportAction reportAction;

    private FlexFlowTableSelectionListener selectionListener;
    private ModelSubscriber persistenceSelector;
    private final ObjectWrapper<Controllers> controllers;
    private ViewSubscriber viewSubscriber;
    /**
     * Set by selectFlowInTopology and update() around their topology calls; the view subscriber
     * returns early while it is true. This stops a selection the table itself sent from being
     * applied back to the table, for events delivered during those calls.
     */
    private boolean updatingTopology;
    private boolean updatingTable;

    private FlexFlowTableColumnPersister columnPersister;
    private FlexFlowTableColumnSorter columnSorter;
    private FlexFlowTableHeaderListener headerListener;
    private FlexSearchTextField flexSearchField;
    private FlexSearchBar flexSearchBar;
    private FlexSearchListener flexSearchListener;
    /**
     * Filled by createCollapseTablePanel; close() saves each action's UI settings and then cleans
     * it up.
     */
    private List<NFAction<?>> actions = new ArrayList<>();

    /**
     * All arguments except parent must be non-null, or ValidationUtils rejects them. The order of
     * steps matters: persister and sorter come before the table model, the table before its
     * listeners, and the topology before the bar and report action that use it. Change listeners
     * and the panel's own subscription are added last, once every component their callbacks touch
     * exists.
     */
    public FlexFlowPlaybackPanel(Window parent,
                                 DeviceSerial deviceSerial,
                                 String deviceInfoSystemName,
                                 String deviceInfoIpAddress,
                                 Date startingDate,
                                 ClientServices clientServices,
                                 ObjectWrapper<Controllers> controllers) {
        super(TechnologyType.NETFLOW);
        ValidationUtils.checkNull(deviceSerial, "DeviceSerial is null.");
        ValidationUtils.checkNull(deviceInfoSystemName, "device info system name is null.");
        ValidationUtils.checkNull(deviceInfoIpAddress, "device info ip address is null.");
        ValidationUtils.checkNull(startingDate, "startingDate is null");
        ValidationUtils.checkNull(clientServices, "clientServices is null");
        ValidationUtils.checkNull(controllers, "services is null");

        this.parent = parent;
        this.controllers = controllers;

        // Casts assume the wrapper maps NETFLOW_MEDIATOR to an NFControllerMediator, and that the
        // mediator returns an NFPlaybackController for HISTORICAL_PLAYBACK and this device serial.
        NFControllerMediator mediator = (NFControllerMediator) this.controllers.get(Controllers.NETFLOW_MEDIATOR);
        netflowController = (NFPlaybackController) mediator.getController(
                NFControllerType.HISTORICAL_PLAYBACK,
                deviceSerial);

        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.deviceInfoIpAddress = deviceInfoIpAddress;
        this.clientServices = clientServices;
        this.flexFlowConfigManager = new ClientFlexFlowTemplateConfigurationManager(this.clientServices);
        this.preferences = clientServices.getClientPreferences();
        this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
        this.displayFilterManager = this.clientServices.getNFDisplayFilterManager();
        this.flowColorMappingManager = this.clientServices.getFlowColorMappingManager();
        this.customApplicationsManager = clientServices.getCustomApplicationsManager();

        initPanelAttributes();

        // Picks the technology name used to key saved column order and sort. One selected
        // definition gives its display name; none or several give ALL's display name. For example,
        // a single NETFLOW selection yields NETFLOW's display name, and adding a second one yields
        // ALL's.
        NFViewSettings viewSettings = this.viewSettingsManager.getViewSettings(viewId);
        Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = viewSettings.getSelectedFlowTechnologyTypes();
        String selectedFlowType = FlowTechnologyType.NETFLOW.getDisplayName();
        if (selectedFlowTechTypes.size() == 1) {
            selectedFlowType = selectedFlowTechTypes.iterator().next().getTechnologyType().getDisplayName();
        } else {
            selectedFlowType = FlowTechnologyType.ALL.getDisplayName();
        }

        // createNetflowTable passes both into the persistent table model, so they must exist
        // before the table is built.
        this.columnPersister = new FlexFlowTableColumnPersister(preferences);
        this.columnSorter = new FlexFlowTableColumnSorter(this.columnPersister, selectedFlowType);

        // createNetflowTable also assigns tableModel, which the NFTableListener below receives;
        // swapping these two steps would pass a null model.
        table = createNetflowTable(parent);
        // The cast needs UiUtils.getParentWindow(parent) to return a JFrame or null.
        this.table.addMouseListener(new NFTableListener(
                table,
                tableModel,
                this,
                this.deviceSerial,
                netflowController,
                viewId,
                (JFrame) UiUtils.getParentWindow(parent),
                true,
                true,
                false,
                this.clientServices
        ));

        // The header listener, the sorter and the model share one persister and start on the same
        // technology name; viewSettingsChanged later retargets the header listener and sorter
        // together so they stay in step.
        this.headerListener = new FlexFlowTableHeaderListener(this.table, this.columnPersister, selectedFlowType);
        this.table.getTableHeader().addMouseListener(this.headerListener);

        // Built before addComponents and initReportListeners: the playback bar takes
        // this.topologyController and the report action takes its topology layout.
        this.topologyController = createTopologyController();
        NetflowHistoricalTopologyPopupHandler popHandlerImpl = new NetflowHistoricalTopologyPopupHandler(
                parent,
                this.topologyController.getTopology(),
                this.controllers,
                deviceSerial,
                deviceInfoSystemName,
                this.clientServices);
        this.topologyController.getTopology().setPopupHandler(popHandlerImpl);

        addComponents(this.topologyController, startingDate);
        initReportListeners();
        addSelectionListeners();

        addKeyListeners();
        // Each registration here has a matching removal in close(). They are added after the
        // components exist because every callback reaches table, headerListener or the topology
        // through refreshView or update.
        this.viewSettingsManager.addListener(viewId, this);
        this.flowColorMappingManager.addListener(this);
        this.ipAddressProperties = clientServices.getIpAddressProperties();
        this.ipAddressProperties.addChangeListener(this);
        this.customApplicationsManager.addCustomApplicationChangeListener(this);
        // Only these four general preference keys are watched; preferenceChange answers any of
        // them with a cached refresh.
        this.preferences.addGeneralPreferencesListener(this, "useDnsLookup");
        this.preferences.addGeneralPreferencesListener(this, "useIpBlacklist");
        this.preferences.addGeneralPreferencesListener(this, "useIpMapping");
        this.preferences.addGeneralPreferencesListener(this, "useVsomMapping");
        this.displayFilterManager.addNetflowFilterChangeListener(this);

        // Pushes the saved end-point type to the view subscribers so the topology starts in the
        // stored mode. viewSettingsChanged sends the same event whenever that type changes.
        SelectEndPointEvent request = new SelectEndPointEvent(this,
                viewId,
                NFViewEvents.SELECT_END_POINT,
                this.viewSettingsManager.getViewSettings(viewId).getEndPointType());
        netflowController.updateViewSubscribers(request);

        // Subscribing last means update() only runs once the table, topology and report action
        // exist.
        netflowController.addSubscriber(this);
    }

    /**
     * Wires the two-way selection sync: topology view events drive the table, table selections go
     * to the topology through selectFlowInTopology, and column drags are written to the saved
     * column order.
     */
    private void addSelectionListeners() {
        this.viewSubscriber = new ViewSubscriber() {
            @Override
            public void update(ViewEvent event) {
                if (updatingTopology) {
                    return;
                }
                updatingTable = true;
                // Exact class match, so subclasses of FlowSelectionEvent and all other view events
                // are ignored apart from the flag toggling.
                if (event.getClass() == FlowSelectionEvent.class) {
                    FlowSelectionEvent flowEvent = (FlowSelectionEvent) event;
                    List<UUID> ids = flowEvent.getFlowIds();
                    // No ids clears the table selection and similar-flow marks; one id selects
                    // that flow; several ids only highlight them. For example, a topology
                    // selection of three flows highlights three rows and selects none.
                    if (ids.isEmpty()) {
                        table.clearSelection();
                        tableModel.clearSimilarFlows();
                    } else if (ids.size() == 1) {
                        table.selectFlow(ids.get(0));
                    } else {
                        table.highlightFlows(ids);
                    }
                    table.repaint();
                }
                updatingTable = false;
            }
        };
        netflowController.addSubscriber(viewSubscriber);

        // Table selections reach the topology only through selectFlowInTopology, which raises the
        // guard flag so the echo is dropped.
        this.selectionListener = new FlexFlowTableSelectionListener() {
            @Override
            public void flowSelected(UUID flowId) {
                selectFlowInTopology(flowId);
            }
        };
        table.addSelectionListener(selectionListener);
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {

            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {

            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // Swing reports columnMoved with equal indices while a header is dragged inside
                // its own slot; only real moves update the saved order.
                if (e.getFromIndex() != e.getToIndex()) {
                    handleColumnMoved(e);
                }
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {

            }

            @Override
            public void columnAdded(TableColumnModelEvent e) {

            }
        });
    }

    public NFPlaybackBar getNetflowPlaybackBar() {
        return bar;
    }

    /**
     * The report action needs the topology layout and the table, so it is created after both; it
     * subscribes to the controller to receive model events and is unsubscribed in close().
     */
    private void initReportListeners() {
        reportAction = new NFHistoricalDeviceReportAction(
                null,
                topologyController.getTopologyLayout(),
                netflowController,
                table,
                viewId,
                deviceInfoSystemName,
                deviceInfoIpAddress,
                clientServices.getClientPreferences());
        netflowController.addSubscriber(reportAction);
    }

    private void initPanelAttributes() {
        setLayout(new BorderLayout());
        JideSwingUtilities.setOpaqueRecursively(this, false);
    }

    /**
     * Builds the command area, with the playback bar above the search bar, and puts the
     * table/topology split in the centre. The search field starts from the string saved in the
     * view settings.
     */
    private void addComponents(PlaybackDeviceTopologyController topologyController, Date startingDate) {
        bar = new NFPlaybackBar(this, clientServices, netflowController, this.topologyController, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress, startingDate);

        flexSearchBar = new FlexSearchBar(clientServices, false);
        flexSearchField = flexSearchBar.getTextField();
        NFViewSettings viewSettings = this.viewSettingsManager.getViewSettings(viewId);
        String searchString = viewSettings.getSearchString();
        flexSearchField.setText(searchString);

        flexSearchField.addFlexSearchListener(flexSearchListener = new FlexSearchListener() {
            @Override
            public void enterKeyPushed(String flexSearchString) {
                // Enter saves the search string into the view settings. setViewSettings then calls
                // viewSettingsChanged on this panel, where NFViewUtils.getRefreshLevel decides
                // whether data is reloaded.
                flexSearchField.updateHistory();

                NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
                viewSettings.setSearchString(flexSearchString);
                viewSettingsManager.setViewSettings(viewId, viewSettings);
            }
        });
        JPanel commandBarPanel = new JPanel();
        // FIX keeps both bars at their preferred heights in a vertical stack, so the split pane in
        // CENTER gets all remaining space.
        commandBarPanel.setLayout(new JideBoxLayout(commandBarPanel, JideBoxLayout.Y_AXIS));
        commandBarPanel.add(bar.getBar(), JideBoxLayout.FIX);
        commandBarPanel.add(flexSearchBar, JideBoxLayout.FIX);
        add(commandBarPanel, BorderLayout.NORTH);
        add(createSplitPane(topologyController.getTopology()), BorderLayout.CENTER);
    }

    /**
     * Maps three keystrokes to zoom-in and two to zoom-out; each action delegates to the topology
     * controller.
     */
    private void addKeyListeners() {
        KeyStroke[] zoomKey = new KeyStroke[]{
                KeyStroke.getKeyStroke("shift ctrl pressed EQUALS"), // Zoom-In
                KeyStroke.getKeyStroke("ctrl pressed ADD"), // Zoom-In
                KeyStroke.getKeyStroke("ctrl pressed EQUALS"), // Zoom-In

                KeyStroke.getKeyStroke("ctrl pressed MINUS"),  // Zoom-Out
                KeyStroke.getKeyStroke("ctrl pressed SUBTRACT")};  // Zoom-Out

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the shortcut fire while focus sits in any child,
        // such as the table or the search field, not only on the panel itself.
        registerKeyboardAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomIn();
            }
        }, zoomKey[0], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomIn();
            }
        }, zoomKey[1], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomIn();
            }
        }, zoomKey[2], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomOut();
            }
        }, zoomKey[3], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomOut();
            }
        }, zoomKey[4], JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Vertical split with the scrolled table on top and the topology below, in that add order, so
     * the only divider sits between them.
     */
    private JideSplitPane createSplitPane(NetflowTopology topology) {
        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerSize(11);
        JScrollPane scrollPane = new JScrollPane(table);
        splitPane.add(scrollPane);
        splitPane.add(topology);

        // With proportional layout, a single proportion of 0.2 gives the table about 20% of the
        // height and the topology the rest; on an 800-pixel split that is roughly 160 pixels of
        // table.
        splitPane.setProportionalLayout(true);
        splitPane.setProportions(new double[]{0.2});
        // The 11-pixel divider gets a BorderLayout so the collapse-button panel can fill it.
        splitPane.getDividerAt(0).setLayout(new java.awt.BorderLayout());
        splitPane.getDividerAt(0).add(createCollapseTablePanel(splitPane), BorderLayout.CENTER);

        return splitPane;
    }

    /**
     * Centres the collapse button in the divider between two flexible filler panels. The action is
     * kept in actions so close() saves and cleans it up.
     */
    private JPanel createCollapseTablePanel(JideSplitPane splitPane) {
        JButton button = new JideButton();
        button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        CollapseTableAction action = new CollapseTableAction(button, deviceSerial, splitPane, preferences);
        actions.add(action);
        button.addActionListener(action);
        // Runs after the action is set as the button's listener and is given the split pane and
        // preferences, so it starts from a fully wired button.
        action.initComponentState();

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));
        panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);
        panel.add(button, JideBoxLayout.FIX);
        panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);

        return panel;
    }

    /**
     * Creates the controller only while the field is still null; here it is always null, because
     * the constructor calls this once. The legend is subscribed to the controller and attached to
     * the topology, and close() unsubscribes both.
     */
    private PlaybackDeviceTopologyController createTopologyController() {
        if (topologyController == null) {
            topologyController = PlaybackDeviceTopologyController.newInstance(deviceSerial, netflowController, true, clientServices);
            netflowController.addSubscriber(topologyController);
            netflowTopologyLegend = new NetflowTopologyLegend(clientServices, false, viewId);
            netflowController.addSubscriber(netflowTopologyLegend);
            topologyController.setLegend(netflowTopologyLegend);
        }
        grabFocus();

        return topologyController;
    }

    /**
     * The model starts from the "ALL" template configuration; the first NFEvent replaces it
     * through updateTemplateConfiguration with a configuration built from the delivered entries.
     */
    private FlexFlowTable createNetflowTable(Window parent) {
        Frame frameParent = SdfUiUtils.getParentFrame(parent);
        JFrame parentFrame = null;
        if (frameParent != null && frameParent instanceof JFrame) {
            parentFrame = (JFrame) frameParent;
        }

        FlexFlowTemplateConfiguration templateConfiguration = flexFlowConfigManager.getFlexFlowTemplateConfiguration("ALL");
        this.tableModel = new PersistentFlexFlowTableModel(
                clientServices,
                templateConfiguration,
                columnPersister,
                columnSorter
        );
        return new FlexFlowTable(this.tableModel);
    }

    /**
     * Teardown order: detach change listeners, save bar settings, drop table listeners and
     * controller subscriptions, clean up the table, bar and actions, shut the topology down, then
     * stop the timer and clean the controller with synchronous requests. Afterwards table and bar
     * are null, so the panel must not be used again.
     */
    @Override
    public void close() {
        displayFilterManager.removeNetflowFilterChangeListener(this);
        this.viewSettingsManager.removeListener(viewId, this);
        this.flowColorMappingManager.removeListener(this);
        this.ipAddressProperties.removeChangeListener(this);
        this.customApplicationsManager.removeCustomApplicationChangeListener(this);
        this.preferences.removeGeneralPreferencesListener(this, "useDnsLookup");
        this.preferences.removeGeneralPreferencesListener(this, "useIpBlacklist");
        this.preferences.removeGeneralPreferencesListener(this, "useIpMapping");
        this.preferences.removeGeneralPreferencesListener(this, "useVsomMapping");

        // bar.saveUiSettings runs before bar.cleanUp further down, so its settings are read while
        // the bar is still intact.
        if (bar != null) {
            bar.saveUiSettings();
        }
        if (table != null) {
            this.table.getTableHeader().removeMouseListener(headerListener);
            table.removeSelectionListener(selectionListener);
        }
        netflowController.removeSubscriber(netflowTopologyLegend);
        netflowController.removeSubscriber(topologyController);

        netflowController.removeSubscriber(persistenceSelector);
        netflowController.removeSubscriber(reportAction);
        netflowController.removeSubscriber(viewSubscriber);
        netflowController.removeSubscriber(this);

        table.cleanUp();

        if (bar != null) {
            bar.cleanUp();
        }
        for (NFAction<?> action : actions) {
            action.saveUiSettings();
            action.cleanUp();
        }

        topologyController.shutdown();
        selectionListener = null;
        persistenceSelector = null;
        // Both requests are sent through executeSync, so the playback timer has stopped before the
        // controller is cleaned.
        stopNetflowPolling();
        cleanController();

        // This panel's settings listener was removed above, so the setViewSettings call below
        // saves the search string without starting a refresh here. getSearchString is read before
        // flexSearchBar.close().
        this.flexSearchField.removeFlexSearchListener(flexSearchListener);
        NFViewSettings viewSettings = this.viewSettingsManager.getViewSettings(viewId);
        viewSettings.setSearchString(getSearchString());
        this.viewSettingsManager.setViewSettings(viewId, viewSettings);
        this.flexSearchBar.close();

        // Removes every child component, and the table and bar references are dropped right after.
        removeAll();
        bar = null;
        table = null;
    }

    /**
     * Sends CLEAN_NONHISTORICAL_CONTROLLER and waits for it through executeSync.
     */
    private void cleanController() {
        NFRequest request = new NFRequest(this, NFCommands.CLEAN_NONHISTORICAL_CONTROLLER);
        netflowController.executeSync(request);
    }

    /**
     * Sends STOP_PLAYBACK_TIMER synchronously, so the timer has stopped before close() moves on.
     */
    private void stopNetflowPolling() {
        NFRequest request = new NFRequest(this, NFCommands.STOP_PLAYBACK_TIMER);
        netflowController.executeSync(request);
    }

    public void zoomOut() {
        topologyController.zoomOut();
    }

    public void zoomIn() {
        topologyController.zoomIn();
    }

    /**
     * NONE does nothing, and with no playback state yet there is nothing to reload. CACHED is the
     * only level that passes true as the last argument to refreshDeviceView; every other level,
     * such as CACHED_TIMESTAMP from the filter callbacks, passes false. Each reload is for the
     * current playback time.
     */
    private void refreshView(NFResources.ViewRefreshLevel refreshLevel) {
        if (!refreshLevel.equals(NFResources.ViewRefreshLevel.NONE)) {
            LOGGER.debug(() -> "grab data: filter: "
                    + displayFilterManager.getFilterName(viewSettingsManager.getViewSettings(viewId).getSelectedDisplayFilterUuid())
                    + ", view type: " + NFViewId.Type.HISTORICAL_PLAYBACK);

            NFHistoricalPlaybackStateBean playbackState = netflowController.getHistoricalPlaybackState();
            if (playbackState == null) {
                return;
            }
            switch (refreshLevel) {
                case CACHED:

                    NFViewUtils.refreshDeviceView(getClass().getName(),
                            viewId,
                            viewSettingsManager,
                            netflowController,
                            playbackState.getCurrentPlaybackTime(),
                            0,
                            "",
                            true);

                    break;
                default:
                    NFViewUtils.refreshDeviceView(getClass().getName(),
                            viewId,
                            viewSettingsManager,
                            netflowController,
                            playbackState.getCurrentPlaybackTime(),
                            0,
                            "",
                            false);
                    break;
            }

            // A running playback is restarted. The timer is stopped, then started again at the
            // same playback time, polling interval and frame delay, so playback carries on from
            // the frame just reloaded.
            if (playbackState.isPlaying()) {
                NFRequest request = new NFRequest(getClass().getName(), NFCommands.STOP_PLAYBACK_TIMER);
                netflowController.executeSync(request);
                NFRequest timerRequest = new NFPlaybackTimerRequest(getClass().getName(),
                        NFCommands.START_PLAYBACK_TIMER,
                        new DeviceInfoRequestParameters(deviceSerial),
                        playbackState.getCurrentPlaybackTime(),
                        playbackState.getPollingInterval(),
                        playbackState.getDelayBetweenFrames());

                netflowController.executeSync(timerRequest);
            }
        }
    }

    @Override
    public void viewSettingsChanged(NFViewSettings oldNFViewSettings, NFViewSettings newNFViewSettings) {
        if (!oldNFViewSettings.getEndPointType().equals(newNFViewSettings.getEndPointType())) {
            SelectEndPointEvent request = new SelectEndPointEvent(this,
                    viewId,
                    NFViewEvents.SELECT_END_POINT,
                    newNFViewSettings.getEndPointType());
            netflowController.updateViewSubscribers(request);
        }

        Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = newNFViewSettings.getSelectedFlowTechnologyTypes();
        if (!oldNFViewSettings.getSelectedFlowTechnologyTypes().equals(selectedFlowTechTypes)) {
            // None or more than one maps to ALL, as in the constructor and update(); exactly one
            // to its display name.
            if (selectedFlowTechTypes.size() != 1) {
                columnSorter.setTargetFlowTechnology(FlowTechnologyType.ALL.getDisplayName());
                headerListener.setTargetFlowTechnology(FlowTechnologyType.ALL.getDisplayName());
            } else {
                String techonolgyTypeName = selectedFlowTechTypes.iterator().next().getTechnologyType().getDisplayName();
                columnSorter.setTargetFlowTechnology(techonolgyTypeName);
                headerListener.setTargetFlowTechnology(techonolgyTypeName);
            }
        }

        NFResources.ViewRefreshLevel refreshLevel = NFViewUtils.getRefreshLevel(oldNFViewSettings, newNFViewSettings);
        refreshView(refreshLevel);
    }

    @Override
    public void netflowColorMappingChanged(NetflowColorMappingChangeEvent e) {
        refreshView(NFResources.ViewRefreshLevel.CACHED);
    }

    @Override
    public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
        boolean useIpMapping = preferences.getGeneralBooleanPreference("useIpMapping");
        boolean useIpBlacklist = preferences.getGeneralBooleanPreference("useIpBlacklist");
        boolean useVsomMapping = preferences.getGeneralBooleanPreference("useVsomMapping");
        if (useIpBlacklist || useIpMapping || useVsomMapping) {
            refreshView(NFResources.ViewRefreshLevel.CACHED);
        }
    }

    @Override
    public void customApplicationsChanged(List<CustomApplicationChangeEvent> list) {
        refreshView(NFResources.ViewRefreshLevel.CACHED);
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        refreshView(NFResources.ViewRefreshLevel.CACHED);
    }

    @Override
    public void filterSettingsChanged(NFViewId viewId, UUID selectedFilterUuid, List<String> sortedFilterNameList, Set<UUID> changedFilters, Set<UUID> deletedFilters) {
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(this.viewId);
        // A null set or a change to another filter gives no refresh. A filter that only appears in
        // deletedFilters does not trigger one either.
        if ((changedFilters != null) && (changedFilters.contains(viewSettings.getSelectedDisplayFilterUuid()))) {
            refreshView(NFResources.ViewRefreshLevel.CACHED_TIMESTAMP);
        }
    }

    @Override
    public void filterSettingsChanged(List<String> sortedFilterNameList, Set<UUID> changedFilters, Set<UUID> deletedFilters) {
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        if ((changedFilters != null) && (changedFilters.contains(viewSettings.getSelectedDisplayFilterUuid()))) {
            refreshView(NFResources.ViewRefreshLevel.CACHED_TIMESTAMP);
        }
    }

    @Override
    public void update(ModelEvent event) {
        if (event instanceof NFEvent) {
            NFEvent netflowEvent = (NFEvent) event;
            Set<InfoElementId> completeTemplateFields = new TreeSet<>(
                    new Comparator<InfoElementId>() {
                        @Override
                        public int compare(InfoElementId o1, InfoElementId o2) {
                            long fieldType1 = o1.getValue();
                            long fieldType2 = o2.getValue();

                            return Long.compare(fieldType1, fieldType2);
                        }
                    }
            );
            List<NetFlowEntry> netFlowEntries = netflowEvent.getTaskReturn().getNetFlowEntries();
            HashMap<InfoElementId, String> fieldNameMap = new HashMap<>();
            // The result supplies both the template configuration built from these entries and the
            // field-name map that the table uses to label its columns.
            NFDynamicConfigResult dynamicConfigResult = NFDynamicConfigUtil.processDynamicConfig(
                    flexFlowConfigManager,
                    optionsTypeManager,
                    this.matcher,
                    netflowEvent.getTaskReturn().getFlexFlowOptionsManager(),
                    netFlowEntries,
                    true,
                    false);
            FlexFlowTemplateConfiguration dynamicConfig = dynamicConfigResult.getFlexFlowTemplateConfiguration();
            fieldNameMap.putAll(dynamicConfigResult.getFieldNameMap());

            // Runs before the table gets the new configuration, so every column it is about to
            // show already has a place in the persisted order for the current technology.
            this.saveColumnOrder(dynamicConfig);

            table.setFieldNameMap(fieldNameMap);
            table.updateTemplateConfiguration(
                    dynamicConfig,
                    netflowEvent.getTaskReturn().getFlexFlowOptionsManager(),
                    netFlowEntries);
            // Same technology rule as in the constructor: exactly one selection gives its display
            // name, otherwise ALL's. The persister returns the saved sort column and direction
            // under that name.
            NFViewSettings viewSettings = this.viewSettingsManager.getViewSettings(viewId);
            Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = viewSettings.getSelectedFlowTechnologyTypes();
            String technologyTypeName = FlowTechnologyType.ALL.getDisplayName();
            if (selectedFlowTechTypes.size() == 1) {
                FlowTechnologyTypeDefinition selectedType = selectedFlowTechTypes.iterator().next();
                technologyTypeName = selectedType.getTechnologyType().getDisplayName();
            }
            String sortColumn = columnPersister.getSavedSortColumn(technologyTypeName);
            boolean ascending = columnPersister.getSavedColumnSortDirection(technologyTypeName);
            this.table.sortColumn(sortColumn, true, ascending);
            // Sorting can change the rows but keeps the selected flow id, which is pushed back to
            // the topology; with no selection the topology's selection and highlighting are
            // cleared under the guard flag so the view subscriber ignores the result.
            UUID selectedFlow = table.getSelectedFlow();
            if (selectedFlow != null) {
                selectFlowInTopology(selectedFlow);
            } else {
                updatingTopology = true;
                topologyController.getTopology().clearSelection();
                topologyController.getTopology().clearHighlighting();
                updatingTopology = false;
            }
        } else if (event instanceof NFEmptyEvent) {
            // Clears the table: an empty-named configuration, no options manager and no entries.
            table.updateTemplateConfiguration(new FlexFlowTemplateConfiguration(""), null, new ArrayList<>());
        }
    }

    /**
     * Appends field view names that are not yet saved to the end of the saved order and keeps
     * existing positions. For example, saved [A, B] plus fields B, C gives [A, B, C]. Nothing is
     * written when the merged list is empty.
     */
    private void saveColumnOrder(FlexFlowTemplateConfiguration dynamicConfig) {
        NFViewSettings viewSettings = this.viewSettingsManager.getViewSettings(viewId);

        Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = viewSettings.getSelectedFlowTechnologyTypes();
        String flowTechTypeName = null;
        if (selectedFlowTechTypes.size() == 1) {
            FlowTechnologyTypeDefinition flowTechType = selectedFlowTechTypes.iterator().next();
            flowTechTypeName = flowTechType.getTechnologyType().getDisplayName();
        } else {
            flowTechTypeName = FlowTechnologyType.ALL.getDisplayName();
        }
        List<String> savedColumnOrder = new ArrayList<>(this.columnPersister.getSavedColumnOrder(flowTechTypeName));

        for (FlexFlowTemplateField field : dynamicConfig.getFlexFlowTemplateFields()) {
            String viewName = field.getViewName();
            if (!savedColumnOrder.contains(viewName)) {
                savedColumnOrder.add(viewName);
            }
        }
        if (!savedColumnOrder.isEmpty()) {
            saveColumnOrder(flowTechTypeName, savedColumnOrder);
        }
    }

    /**
     * Strips names that FlexFlowTemplateConfigurationManager does not define before storing the
     * list under the technology name, so the persisted order only holds known fields.
     */
    private void saveColumnOrder(String flowTechType, List<String> orderedColumnNames) {
        List<String> updatedOrderedColumnNames = FlexFlowTemplateConfigurationManager.removeUndefinedFieldNamesFromList(orderedColumnNames);
        this.columnPersister.setSavedColumnOrder(flowTechType, updatedOrderedColumnNames);
    }

    /**
     * Writes a drag into the saved order by putting the moved column just after its new left
     * neighbour. Example: saved [A, B, C, D], D dragged to index 1 so the table shows A, D, B, C;
     * D is removed, giving [A, B, C], A is found at 0, and D goes in at 1, giving [A, D, B, C].
     * Index 0 puts the column first; a left neighbour missing from the saved list leaves the moved
     * name out.
     */
    private void handleColumnMoved(TableColumnModelEvent e) {
        NFViewSettings viewSettings = this.viewSettingsManager.getViewSettings(viewId);

        Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = viewSettings.getSelectedFlowTechnologyTypes();
        String flowTechTypeName = null;
        if (selectedFlowTechTypes.size() == 1) {
            FlowTechnologyTypeDefinition flowTechType = selectedFlowTechTypes.iterator().next();
            flowTechTypeName = flowTechType.getTechnologyType().getDisplayName();
        } else {
            flowTechTypeName = FlowTechnologyType.ALL.getDisplayName();
        }
        ArrayList<String> savedColumnOrder = new ArrayList<>(this.columnPersister.getSavedColumnOrder(flowTechTypeName));
        int colIndex = e.getToIndex();
        TableColumn column = table.getColumnModel().getColumn(colIndex);
        savedColumnOrder.remove(column.getHeaderValue());
        if (colIndex > 0) {
            TableColumn prevColumn = table.getColumnModel().getColumn(colIndex - 1);
            int prevColIndex = savedColumnOrder.indexOf(prevColumn.getHeaderValue());
            if (prevColIndex != -1) {
                savedColumnOrder.add(prevColIndex + 1, column.getHeaderValue().toString());
            }
        } else {
            savedColumnOrder.add(0, column.getHeaderValue().toString());
        }
        this.saveColumnOrder(flowTechTypeName, savedColumnOrder);
    }

    /**
     * Sends a one-flow DEVICE_SELECT_FLOWS event to the view subscribers. updatingTopology is set
     * only around the send, so the panel's own view subscriber skips any event delivered during
     * it.
     */
    private void selectFlowInTopology(UUID flowId) {
        ArrayList<UUID> flows = new ArrayList<UUID>();
        flows.add(flowId);
        updatingTopology = true;
        ViewEvent event = new FlowSelectionEvent(this, NFViewEvents.DEVICE_SELECT_FLOWS, flows);
        netflowController.updateViewSubscribers(event);
        updatingTopology = false;
    }

    @Override
    public String getSearchString() {
        if (flexSearchField != null) {
            return flexSearchField.getText();
        }
        return "";
    }

    @Override
    public void setSearchString(String flexSearchString) {
        if (flexSearchString == null) flexSearchString = "";
        this.flexSearchField.setText(flexSearchString);
        this.flexSearchField.updateAndExecute();
    }
}

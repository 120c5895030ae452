/*
 * Builds and runs the per-device flow view: a command bar and search bar on top, and a vertical
 * split pane with the flow table above the device topology. The constructor resolves the device
 * controller from the mediator. It then registers this panel and its helpers with that controller
 * and with the view-settings, filter, color-mapping, address, custom-application, preference,
 * config and monitor-model sources, each of which ends in refreshView at some refresh level. Flow
 * data arrives through update, which rebuilds the table's columns from the entries and restores
 * the saved sort and selection. Table and topology selections are mirrored through
 * FlowSelectionEvent, with two flags keeping each side from echoing the other; close undoes the
 * registrations, stops the flow timer and persists settings.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.layout.VertexLayoutSetLayout;
import com.melritix.commons.ui.swing.CompositePopupHandler;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.event.NFEmptyEvent;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.netflow.flex.AbstractFlexFlowTableModel;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableColumnPersister;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableColumnSorter;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableHeaderListener;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableSelectionListener;
import com.melritix.lanet.client.core.netflow.flex.PersistentFlexFlowTableModel;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.monitormodel.AbstractDeviceRefreshListener;
import com.melritix.lanet.client.ui.bandwidth.BandwidthRepainter;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.client.ui.bar.NFBar;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchBar;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchListener;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchTextField;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsChangeListener;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.action.CollapseTableAction;
import com.melritix.lanet.client.ui.netflow.action.NFControllerConfigListener;
import com.melritix.lanet.client.ui.netflow.action.NFDeviceReportAction;
import com.melritix.lanet.client.ui.netflow.action.NFTableListener;
import com.melritix.lanet.client.ui.netflow.event.FlowSelectionEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.event.SelectEndPointEvent;
import com.melritix.lanet.client.ui.netflow.util.NFDynamicConfigResult;
import com.melritix.lanet.client.ui.netflow.util.NFDynamicConfigUtil;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.client.ui.topology.CommonDeviceTopologyPopupHandler;
import com.melritix.lanet.client.ui.topology.NetflowDeviceTopologyController;
import com.melritix.lanet.client.ui.topology.NetflowDeviceTopologyPopupHandler;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.client.ui.topology.data.LiveActionServiceLookupDataTransformer;
import com.melritix.lanet.client.ui.topology.legend.NetflowTopologyLegend;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeListener;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeListener;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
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
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeEvent;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.NFTimerRequest;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Standard Panel for layout of Netflow device, includes the topology, the flow table and some minimal controls
 * to clear/refresh topology and table
 * <p/>
 * <p>One of these can be created for every device, multiple can appear in the UI at any given time.
 */
@SuppressWarnings("checkstyle:FinalClass")
public class NFPanel extends TechnologyPanel implements NFViewSettingsChangeListener, NetflowColorMappingChangeListener,
        IpAddressPropertiesChangeListener, CustomApplicationChangeListener, PreferenceChangeListener,
        NFDisplayFilterChangeListener, ModelSubscriber, FlexSearchVendor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One view id of the DEVICE type keys every view-settings lookup and listener registration in
     * this panel, and tags the view events it sends.
     */
    private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.DEVICE);

    /**
     * Looked up from the mediator by device type and serial; it carries flow requests and timer
     * commands and delivers model and view events to the subscribers registered here.
     */
    private final NFDeviceController nfController;
    private final NFControllerMediator controllerMediator;
    private final ObjectWrapper<Controllers> controllers;

    private NFBar bar;

    private NetflowDeviceTopologyController topologyController;

    private FlexFlowTable table;
    private AbstractFlexFlowTableModel tableModel;

    private final FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager;
    /**
     * Built from the template configuration manager in the constructor; it is passed, with the
     * matcher below, to NFDynamicConfigUtil on every flow update.
     */
    private final FlowOptionsTypeManager optionsTypeManager;
    //CHECKSTYLE:OFF
    private final FlowTechnologyTypeEntryMatcher matcher
            = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
            FlowTechnologyType.UNKNOWN.getDefinition());
    //CHECKSTYLE:ON

    private JideSplitPane splitPane;
    /**
     * Holds the collapse button inside the split pane's divider; emptied in close.
     */
    private JPanel collapseTablePanel;

    private NFDeviceReportAction reportAction;
    private NFPanelStatusBarProxy statusBarProxy;

    private NetflowTopologyLegend netflowTopologyLegend;

    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private final String deviceInfoIpAddress;

    private final Layout<Object, Object> topologyLayout;

    private final SelectionManager selectionManager;

    /**
     * Collects the actions created for this panel so close can save their UI settings and clean
     * each of them up.
     */
    private List<NFAction<?>> actions = new ArrayList<>();

    /**
     * Registered with the config manager in initNetflowPanel when one exists, and removed in
     * close.
     */
    private final NFControllerConfigListener configListener;
    /**
     * Registered with the hierarchy model in the constructor; refreshes the view when this
     * device's interfaces or interface configuration change.
     */
    private final DeviceMonitorModelListener monitorModelListener;

    private DeviceConfigListener deviceConfigListener;

    private FlexFlowTableSelectionListener selectionListener;

    private ModelSubscriber persistenceSelector;

    /**
     * Composite of the netflow and common popup handlers installed on the topology; cleared in
     * close.
     */
    private PopupHandler<JungMouseContext<Object, Object>> popHandlerImpl;

    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyModel;
    private final LicenseFeatures licenseFeatures;
    private final ConfigModelCache configModelCache;

    private final ClientServices clientServices;
    private final ClientPreferences preferences;
    private final IpAddressProperties ipAddressProperties;
    private final CustomApplicationsManager customApplicationsManager;
    private final FlowColorMappingManager flowColorMappingManager;
    private final NFViewSettingsManager viewSettingsManager;
    private final NFDisplayFilterClientManager displayFilterManager;

    /**
     * Set while this panel pushes a selection toward the topology, so viewSubscriber ignores
     * events that would otherwise be applied back to the table.
     */
    private boolean updatingTopology;
    /**
     * Set while viewSubscriber changes the table selection, so selectionListener does not forward
     * that change back to the topology.
     */
    private boolean updatingTable;

    private ViewSubscriber viewSubscriber;

    /**
     * Stores column order and sort per flow technology name; the same instance is given to the
     * sorter, the header listener and the table model.
     */
    private FlexFlowTableColumnPersister columnPersister;
    /**
     * Its target technology name follows the selected flow technologies and is updated in
     * viewSettingsChanged.
     */
    private FlexFlowTableColumnSorter columnSorter;

    private FlexFlowTableHeaderListener headerListener;

    /**
     * Created in initNetflowPanel but only registered with the bandwidth service in
     * activateListeners.
     */
    private BandwidthListener bandwidthListener;

    /**
     * Built in addComponents; getSearchString returns an empty string until it exists.
     */
    private FlexSearchTextField flexSearchField;
    private FlexSearchBar flexSearchBar;
    private FlexSearchListener flexSearchListener;

    /**
     * Checks each required argument for null, keeps the services it needs, resolves the device
     * controller, then builds the UI before registering as a listener. The order matters:
     * initNetflowPanel needs the controller and configListener already set, and
     * addSelectionListeners needs the table that initNetflowPanel creates. The config manager and
     * address properties are only registered when present; the four general preferences registered
     * at the end each lead to a cached refresh through preferenceChange when they change.
     */
    @SuppressWarnings("checkstyle:ExecutableStatementCount")
    public NFPanel(final Window parent, final ClientServices clientServices,
                   final ObjectWrapper<Controllers> controllers,
                   final DeviceSerial deviceSerial, final String deviceInfoSystemName, final String deviceInfoIpAddress,
                   final Layout<Object, Object> topologyLayout, final MultiRingInterfaceLayout2 interfaceLayout,
                   final SelectionManager selectionManager,
                   FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager) {
        super(TechnologyType.NETFLOW);
        ValidationUtils.checkNull(clientServices, "ServiceDelegate is null");
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(deviceSerial, "DeviceSerial is null.");
        ValidationUtils.checkNull(deviceInfoSystemName, "System Name is null.");
        ValidationUtils.checkNull(deviceInfoIpAddress, "Address is null.");
        ValidationUtils.checkNull(topologyLayout, "Layout is null.");
        ValidationUtils.checkNull(selectionManager);
        ValidationUtils.checkNull(flexFlowTemplateConfigurationManager);

        this.clientServices = clientServices;
        this.flexFlowTemplateConfigurationManager = flexFlowTemplateConfigurationManager;
        this.optionsTypeManager = new FlowOptionsTypeManager(this.flexFlowTemplateConfigurationManager);
        this.preferences = clientServices.getClientPreferences();

        this.controllers = controllers;
        // The cast relies on the NETFLOW_MEDIATOR entry of the shared controllers map holding an
        // NFControllerMediator.
        this.controllerMediator = (NFControllerMediator) this.controllers.get(Controllers.NETFLOW_MEDIATOR);
        this.nfController = (NFDeviceController) controllerMediator.getController(NFControllerType.DEVICE, deviceSerial);
        this.deviceSerial = deviceSerial;
        this.deviceInfoIpAddress = deviceInfoIpAddress;
        this.deviceInfoSystemName = deviceInfoSystemName;

        this.configManager = clientServices.getSdfConfigManager();
        this.hierarchyModel = clientServices.getHierarchyMonitorModel();
        this.licenseFeatures = clientServices.getClientLicensePropertiesService().getLicenseFeatures();
        this.configModelCache = clientServices.getConfigModelCache();
        this.ipAddressProperties = clientServices.getIpAddressProperties();
        this.customApplicationsManager = clientServices.getCustomApplicationsManager();
        this.flowColorMappingManager = clientServices.getFlowColorMappingManager();
        this.viewSettingsManager = clientServices.getNFViewSettingsManager();
        this.displayFilterManager = clientServices.getNFDisplayFilterManager();

        this.configListener = new NFControllerConfigListener(this.clientServices.getTimeService(), this.hierarchyModel,
                this.clientServices.getNFViewSettingsManager(), this.nfController);
        this.monitorModelListener = new DeviceMonitorModelListener(this.hierarchyModel);
        this.hierarchyModel.addMonitorModelListener(monitorModelListener);
        this.topologyLayout = topologyLayout;
        this.selectionManager = selectionManager;

        initNetflowPanel(parent, interfaceLayout);

        addSelectionListeners();

        viewSettingsManager.addListener(viewId, this);
        flowColorMappingManager.addListener(this);

        this.deviceConfigListener = new DeviceConfigListener();

        customApplicationsManager.addCustomApplicationChangeListener(this);

        // When address properties are absent, addressPropertiesChanged is never registered and
        // close skips the matching removal.
        if (this.ipAddressProperties != null) {
            this.ipAddressProperties.addChangeListener(this);
        }

        if (this.configManager != null) {
            this.configManager.addSdfConfigListener(this.deviceConfigListener);
        }

        preferences.addGeneralPreferencesListener(this, "useDnsLookup");
        preferences.addGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.addGeneralPreferencesListener(this, "useIpMapping");
        preferences.addGeneralPreferencesListener(this, "useVsomMapping");

        displayFilterManager.addNetflowFilterChangeListener(this);

        // Subscribing makes update receive NFEvent and NFEmptyEvent from the controller; close
        // removes this subscription first.
        nfController.addSubscriber(this);
    }

    /**
     * If there is a selection in the netflow table, look up the corresponding entry in the topology
     * and select it.
     */
    private void addSelectionListeners() {
        // Mirrors a topology-side FlowSelectionEvent into the table: no ids clears the selection
        // and the similar-flow marks, one id selects that flow, and two or more ids are
        // highlighted. Only the exact FlowSelectionEvent class is handled, not subclasses. The
        // whole body is skipped while updatingTopology is set, so selections this panel broadcasts
        // itself are not applied back to the table.
        viewSubscriber = event -> {
            if (updatingTopology) {
                return;
            }
            // The flag stays set for the whole handler so selection changes made here are not sent
            // back to the topology by selectionListener.
            updatingTable = true;
            if (event.getClass() == FlowSelectionEvent.class) {
                FlowSelectionEvent flowEvent = (FlowSelectionEvent) event;

                List<UUID> ids = flowEvent.getFlowIds();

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
        };
        nfController.addSubscriber(viewSubscriber);

        // Forwards a selection made in the table to the topology as a one-flow FlowSelectionEvent.
        selectionListener = new FlexFlowTableSelectionListener() {
            @Override
            public void flowSelected(final UUID flowId) {
                if (updatingTable) {
                    return;
                }

                selectFlowInTopology(flowId);
            }
        };
        table.addSelectionListener(selectionListener);
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnSelectionChanged(final ListSelectionEvent e) {
            }

            @Override
            public void columnRemoved(final TableColumnModelEvent e) {
            }

            @Override
            public void columnMoved(final TableColumnModelEvent e) {
                // Swing can report moves whose source and target index are equal while a column is
                // dragged; only real position changes are written to the saved column order.
                if (e.getFromIndex() != e.getToIndex()) {
                    NFPanel.this.handleColumnMoved(e);
                }
            }

            @Override
            public void columnMarginChanged(final ChangeEvent e) {
            }

            @Override
            public void columnAdded(final TableColumnModelEvent e) {
            }
        });
    }

    private void initNetflowPanel(final Window parent, final MultiRingInterfaceLayout2 interfaceLayout) {
        // The status bar proxy listens both to config changes and to controller events, so it is
        // registered with each.
        statusBarProxy = new NFPanelStatusBarProxy(clientServices, deviceSerial,
                configModelCache, configManager);

        if (configManager != null) {
            configManager.addSdfConfigListener(statusBarProxy);
            configManager.addSdfConfigListener(configListener);
        }

        // Removed from the controller and the config manager again near the end of close.
        nfController.addSubscriber(statusBarProxy);

        initPanelAttributes();

        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = viewSettings.getSelectedFlowTechnologyTypes();
        String selectedFlowType = FlowTechnologyType.NETFLOW.getDisplayName();

        // Picks the key for column storage: exactly one selected type gives its display name, e.g.
        // a single NETFLOW definition gives NETFLOW's name, while zero, two or more selected types
        // give ALL.
        if (selectedFlowTechTypes.size() == 1) {
            selectedFlowType = selectedFlowTechTypes.iterator().next().getTechnologyType().getDisplayName();
        } else {
            // empty or multiple are both treated as All flows for the purpose of managing the columns
            selectedFlowType = FlowTechnologyType.ALL.getDisplayName();
        }

        // The persister and sorter must exist before createNetflowTable, whose model is built with
        // both.
        columnPersister = new FlexFlowTableColumnPersister(preferences);
        columnSorter = new FlexFlowTableColumnSorter(columnPersister, selectedFlowType);
        this.table = createNetflowTable(parent);

        // Resolves a JFrame for the table listener: a null parent stays null, a JFrame is used
        // directly, and any other window is replaced by the window it sits in.
        JFrame parentFrame = null;
        if (parent == null) {
            parentFrame = null;
        } else if (parent instanceof JFrame) {
            parentFrame = (JFrame) parent;
        }
        // CHECKSTYLE:OFF
        else if (parent instanceof Window) {
            parentFrame = (JFrame) SwingUtilities.getWindowAncestor(parent);
        }
        // CHECKSTYLE:ON

        NFTableListener tableListener = new NFTableListener(table, tableModel, this, deviceSerial,
                nfController, viewId, parentFrame, true, true, true, clientServices);
        table.addMouseListener(tableListener);

        headerListener = new FlexFlowTableHeaderListener(table, columnPersister, selectedFlowType);
        table.getTableHeader().addMouseListener(headerListener);

        // The topology controller must exist before the bandwidth repainter, the popup handlers
        // and addComponents, which all take it or its topology.
        topologyController = createTopologyController(interfaceLayout);
        bandwidthListener = new BandwidthRepainter(topologyController, deviceSerial);

        NetflowDeviceTopologyPopupHandler netflowPopupHandler = new NetflowDeviceTopologyPopupHandler(
                parent, topologyController.getTopology(), deviceSerial, clientServices, controllers);
        CommonDeviceTopologyPopupHandler commonPopupHandler = new CommonDeviceTopologyPopupHandler(
                deviceSerial, deviceInfoSystemName, topologyController.getTopology(),
                hierarchyModel, licenseFeatures, controllers, clientServices);
        // Combining the two handlers lets both take part in popup handling on the same topology.
        this.popHandlerImpl = new CompositePopupHandler(new PopupHandler[]{netflowPopupHandler, commonPopupHandler});
        topologyController.getTopology().setPopupHandler(popHandlerImpl);

        addComponents(topologyController.getTopology());

        // Gives the netflow popup handler access to this panel's search string through
        // FlexSearchVendor.
        netflowPopupHandler.setFlexSearchVendor(this);

        // Needs the table, so it runs after createNetflowTable.
        initReportListeners();

        // Sends the stored end-point type to the view subscribers before fireNetflowData requests
        // the first data.
        SelectEndPointEvent request = new SelectEndPointEvent(this, viewId, NFViewEvents.SELECT_END_POINT,
                viewSettingsManager.getViewSettings(viewId).getEndPointType());
        nfController.updateViewSubscribers(request);

        fireNetflowData();
    }

    private FlexFlowTable createNetflowTable(Window parent) {

        // The model starts from an empty template configuration named "empty"; real columns arrive
        // through update once flow entries are processed.
        this.tableModel = new PersistentFlexFlowTableModel(clientServices, new FlexFlowTemplateConfiguration("empty"),
                columnPersister, columnSorter);
        FlexFlowTable table = new FlexFlowTable(tableModel);

        return table;
    }

    private void fireNetflowData() {
        DeviceInfoRequestParameters infoParams = new DeviceInfoRequestParameters(deviceSerial, deviceInfoSystemName,
                deviceInfoIpAddress);

        // Does nothing when polling is not effectively enabled for this device. When refreshing is
        // paused only the initial refresh is requested, with zero timestamps and the final flag
        // true, and no timer is started; otherwise the refresh uses the current time with the flag
        // false, and the flow timer is then started with the device serial, name and address.
        if (NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(deviceSerial, configManager)) {

            if (NFStatusStateUtils.isRefreshingPaused(nfController)) {
                // If refreshing is paused, grab whatever is in the cache, send netflow data to table, etc ...
                // still grab the timestamp calls, however to sync status bar
                NFViewUtils.refreshDeviceViewInitial(getClass(), viewId, clientServices.getNFViewSettingsManager(),
                        nfController,
                        0L, 0L, "", true);
            } else {
                // Refreshing not paused, populate interface flows true to base points, filter transients false for poll
                // and start the flow timer to keep view updated
                NFViewUtils.refreshDeviceViewInitial(getClass(), viewId, clientServices.getNFViewSettingsManager(),
                        nfController,
                        clientServices.getTimeService().getCurrentTimeMillis(), 0L, "", false);

                NFTimerRequest timerRequest = new NFTimerRequest(this,
                        NFCommands.START_FLOW_TIMER, infoParams);
                nfController.executeSync(timerRequest);
            }
        }
    }


    private void initReportListeners() {
        // The report action holds the topology layout, the table and the device identity, and is
        // subscribed to controller events until close removes it.
        reportAction = new NFDeviceReportAction(clientServices,
                topologyLayout, nfController, table, deviceInfoSystemName,
                deviceInfoIpAddress, clientServices.getClientPreferences());

        nfController.addSubscriber(reportAction);
    }

    private void initPanelAttributes() {
        // BorderLayout lets addComponents place the command panel at NORTH and the split pane at
        // CENTER.
        setLayout(new BorderLayout());

        JideSwingUtilities.setOpaqueRecursively(this, false);
    }

    private void addComponents(final NetflowTopology topology) {
        // The bar takes the topology controller, so createTopologyController must run before this
        // method.
        bar = new NFBar(this, clientServices, controllers,
                deviceSerial, deviceInfoSystemName, deviceInfoIpAddress, topologyController);

        // Search bar below the command bar
        flexSearchBar = new FlexSearchBar(clientServices, false);
        flexSearchField = flexSearchBar.getTextField();

        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        String searchString = viewSettings.getSearchString();
        // Restores the search string last saved in the view settings; close writes the current
        // text back.
        flexSearchField.setText(searchString);

        flexSearchField.addFlexSearchListener(
                flexSearchListener = new FlexSearchListener() {

                    @Override
                    public void enterKeyPushed(final String flexSearchString) {
                        // On Enter the query is added to the field's history and stored in the
                        // view settings through the manager rather than applied to the table
                        // directly.
                        flexSearchField.updateHistory();

                        final NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
                        viewSettings.setSearchString(flexSearchString);
                        viewSettingsManager.setViewSettings(viewId, viewSettings);
                    }
                });

        // Both bars keep their preferred height (FIX) in a vertical box above the split pane.
        JPanel commandBarPanel = new JPanel();
        commandBarPanel.setLayout(new JideBoxLayout(commandBarPanel, JideBoxLayout.Y_AXIS));
        commandBarPanel.add(bar.getBar(), JideBoxLayout.FIX);
        commandBarPanel.add(flexSearchBar, JideBoxLayout.FIX);
        add(commandBarPanel, BorderLayout.NORTH);

        splitPane = createSplitPane(topology);
        add(splitPane, BorderLayout.CENTER);
    }

    private JideSplitPane createSplitPane(final NetflowTopology topology) {
        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);

        // An 11-pixel divider leaves room for the collapse button placed in it below.
        splitPane.setDividerSize(11);

        JScrollPane scrollPane = new JScrollPane(table);

        splitPane.add(scrollPane);
        splitPane.add(topology);

        splitPane.setProportionalLayout(true);
        // With two panes one proportion is given: the table on top gets 20% of the height and the
        // topology the rest.
        splitPane.setProportions(new double[]{0.2d});

        // BorderLayout on the divider lets the collapse panel fill it.
        splitPane.getDividerAt(0).setLayout(new BorderLayout());

        collapseTablePanel = createCollapseTablePanel(splitPane);
        splitPane.getDividerAt(0).add(collapseTablePanel, BorderLayout.CENTER);
        return splitPane;
    }

    private JPanel createCollapseTablePanel(final JideSplitPane splitPane) {
        // A default cursor keeps the button from showing the divider's own cursor.
        JButton button = new JideButton();
        button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        // The action receives the button, device serial, split pane and preferences; it is kept in
        // actions for close, and initComponentState runs only after it is attached as the button's
        // listener.
        CollapseTableAction action = new CollapseTableAction(button, deviceSerial, splitPane, preferences);

        actions.add(action);
        button.addActionListener(action);
        action.initComponentState();

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));

        // Flexible empty panels on both sides center the fixed-size button in the divider.
        panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);
        panel.add(button, JideBoxLayout.FIX);
        panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);

        return panel;
    }

    private NetflowDeviceTopologyController createTopologyController(final MultiRingInterfaceLayout2 interfaceLayout) {
        // Builds the controller, its legend and their controller subscriptions only on the first
        // call; later calls return the existing controller, and grabFocus runs in either case.
        if (topologyController == null) {
            topologyController = new NetflowDeviceTopologyController(deviceSerial,
                    false, nfController, topologyLayout,
                    new LiveActionServiceLookupDataTransformer(clientServices, interfaceLayout),
                    clientServices, selectionManager, true);
            nfController.addSubscriber(topologyController);

            // The legend subscribes to controller events just like the topology controller; close
            // removes both.
            netflowTopologyLegend = new NetflowTopologyLegend(clientServices, false, viewId);
            nfController.addSubscriber(netflowTopologyLegend);

            NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
            final ColorMappingType colorMappingType = viewSettings.getColorMappingType();
            final String legendTitle = NetflowTopologyLegend.getStandardLegendTitle(colorMappingType);
            // Seeds the legend with the current color mapping type and the currently selected
            // display filter, looked up by its UUID in the filter manager, before any flow data
            // arrives.
            final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> legendData
                    = NFAggregationUtils.getBaseColorMappingAggregateDataMap(colorMappingType,
                    flowColorMappingManager,
                    displayFilterManager.getRepositorySetCopy(),
                    DisplayFilterUiUtilities2.getDisplayFilter(viewSettingsManager.getViewSettings(viewId)
                            .getSelectedDisplayFilterUuid(), displayFilterManager)
            );

            netflowTopologyLegend.setAggregateColorMapping(legendTitle, legendData);
            topologyController.setLegend(netflowTopologyLegend);
        }

        grabFocus();

        return topologyController;
    }

    public NetflowTopology getTopology() {
        // Valid only before close, which sets topologyController to null.
        return topologyController.getTopology();
    }

    @Override
    public void activateListeners() {
        // Registration is kept apart from construction; close removes this listener again.
        clientServices.getBandwidthService().addBandwidthListener(bandwidthListener);
    }

    @Override
    public void close() {
        LOGGER.debug("Start NFPanel close() method");
        // Removes the bandwidth listener and this panel's two controller subscriptions first; if
        // topologyController is null it returns after only those. Otherwise listeners are removed
        // before the search string is written back, so saving the view settings reaches no handler
        // of this panel. Then commands are cancelled, the timer stopped and subscribers cleaned
        // before the table, bar and actions are torn down and the view settings persisted.
        clientServices.getBandwidthService().removeBandwidthListener(bandwidthListener);

        nfController.removeSubscriber(this);
        nfController.removeSubscriber(viewSubscriber);

        if (topologyController == null) {
            LOGGER.debug("Skipping NFPanel close due to null values. This should not be happening.");
            return;
        }

        displayFilterManager.removeNetflowFilterChangeListener(this);

        viewSettingsManager.removeListener(viewId, this);
        flowColorMappingManager.removeListener(this);

        customApplicationsManager.removeCustomApplicationChangeListener(this);

        if (ipAddressProperties != null) {
            ipAddressProperties.removeChangeListener(this);
        }

        hierarchyModel.removeMonitorModelListener(monitorModelListener);

        if (configManager != null) {
            configManager.removeSdfConfigListener(deviceConfigListener);
        }

        table.getTableHeader().removeMouseListener(headerListener);

        flexSearchField.removeFlexSearchListener(flexSearchListener);

        // Saves the current search text so the next panel for this view restores it in
        // addComponents.
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        viewSettings.setSearchString(getSearchString());
        viewSettingsManager.setViewSettings(viewId, viewSettings);

        preferences.removeGeneralPreferencesListener(this, "useDnsLookup");
        preferences.removeGeneralPreferencesListener(this, "useIpBlacklist");
        preferences.removeGeneralPreferencesListener(this, "useIpMapping");
        preferences.removeGeneralPreferencesListener(this, "useVsomMapping");

        ((VertexLayoutSetLayout) topologyLayout).releaseView();

        // Pending commands are cancelled before the synchronous timer-stop and subscriber-cleanup
        // requests are executed.
        nfController.cancelAllCommands();

        stopNetflowPolling();

        cleanController();

        // The bar saves its UI settings before cleanUp releases it.
        bar.saveUiSettings();

        table.removeSelectionListener(selectionListener);

        nfController.removeSubscriber(netflowTopologyLegend);

        nfController.removeSubscriber(persistenceSelector);

        table.cleanUp();
        bar.cleanUp();

        // Each action saves its UI settings before its cleanUp.
        for (NFAction<?> action : actions) {
            action.saveUiSettings();
            action.cleanUp();
        }

        collapseTablePanel.removeAll();
        splitPane.removeAll();

        if (configManager != null) {
            configManager.removeSdfConfigListener(configListener);
            configManager.removeSdfConfigListener(statusBarProxy);
        }

        nfController.removeSubscriber(reportAction);
        nfController.removeSubscriber(statusBarProxy);
        nfController.removeSubscriber(topologyController);
        removeAll();

        // Writes out the view settings, including the search string set above.
        viewSettingsManager.persistSettings();

        statusBarProxy = null;

        bar = null;
        table = null;

        // topologyController is still needed here, so it is only set to null afterwards.
        topologyController.getTopology().setPopupHandler(null);
        topologyController.getTopology().setLegend(null);
        topologyController.shutdown();

        selectionListener = null;

        persistenceSelector = null;

        popHandlerImpl = null;
        topologyController = null;

        flexSearchBar.close();

        removeAll();
    }


    private void cleanController() {
        // Synchronous request asking the controller to clean its subscribers; close sends it after
        // the flow timer stops.
        NFRequest request = new NFRequest(this, NFCommands.CLEAN_SUBSCRIBERS);
        nfController.executeSync(request);
    }

    private void stopNetflowPolling() {
        // Synchronous; the timer is started again only by fireNetflowData or resetTimer.
        NFRequest request = new NFRequest(this, NFCommands.STOP_FLOW_TIMER);
        nfController.executeSync(request);
    }

    private void refreshView(final NFResources.ViewRefreshLevel refreshLevel) {
        // Maps the level to a device-view refresh: NONE does nothing, CACHED passes zero
        // timestamps with the final flag true, CACHED_TIMESTAMP zero timestamps with it false, and
        // any other level passes the current time with it false. The device controller is looked
        // up again from the mediator on each call.
        if (refreshLevel.equals(NFResources.ViewRefreshLevel.NONE)) {
            return;
        }

        // The supplier form builds the filter name only when debug logging is enabled.
        LOGGER.debug(() -> "grab data: filter: "
                + displayFilterManager.getFilterName(viewSettingsManager.getViewSettings(viewId)
                .getSelectedDisplayFilterUuid())
                + ", view type: " + NFViewId.Type.DEVICE);

        switch (refreshLevel) {
            case CACHED:
                NFViewUtils.refreshDeviceView(this.getClass().getName(), viewId, viewSettingsManager,
                        controllerMediator.getController(NFControllerType.DEVICE, deviceSerial),
                        0L, 0L, "", true);
                break;
            case CACHED_TIMESTAMP:
                NFViewUtils.refreshDeviceView(this.getClass().getName(), viewId, viewSettingsManager,
                        controllerMediator.getController(NFControllerType.DEVICE, deviceSerial),
                        0L, 0L, "", false);
                break;
            default:
                NFViewUtils.refreshDeviceView(this.getClass().getName(), viewId, viewSettingsManager,
                        controllerMediator.getController(NFControllerType.DEVICE, deviceSerial),
                        clientServices.getTimeService().getCurrentTimeMillis(), 0L, "", false);
                break;
        }
    }


    @Override
    public void viewSettingsChanged(final NFViewSettings oldNFViewSettings, final NFViewSettings newNFViewSettings) {
        LOGGER.debug(() -> "New Display Filter Setting: " + clientServices.getNFDisplayFilterManager()
                .getFilterName(newNFViewSettings.getSelectedDisplayFilterUuid())
                + newNFViewSettings.getSelectedDisplayFilterUuid().toString());

        // Send new End Point settings to controller
        if (!oldNFViewSettings.getEndPointType().equals(newNFViewSettings.getEndPointType())) {
            // If end point settings changed, send a SelectEndPointEvent to the all view subscribers.
            SelectEndPointEvent request = new SelectEndPointEvent(this, viewId,
                    NFViewEvents.SELECT_END_POINT, newNFViewSettings.getEndPointType());
            // Only a changed end-point type is broadcast; an equal one sends nothing.
            nfController.updateViewSubscribers(request);
        }

        // Handling column sorting based on tech type, similar to column save order
        Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = newNFViewSettings.getSelectedFlowTechnologyTypes();
        // The sorter and header listener move to a new technology key only when the selected set
        // changes, e.g. going from a single NETFLOW selection to an empty set moves both to ALL.
        if (!oldNFViewSettings.getSelectedFlowTechnologyTypes().equals(selectedFlowTechTypes)) {
            // Empty or multiple selections share the ALL key, as in initNetflowPanel and update().
            if (selectedFlowTechTypes.size() != 1) {
                columnSorter.setTargetFlowTechnology(FlowTechnologyType.ALL.getDisplayName());
                headerListener.setTargetFlowTechnology(FlowTechnologyType.ALL.getDisplayName());
            } else {
                String techonolgyTypeName = selectedFlowTechTypes.iterator().next().getTechnologyType()
                        .getDisplayName();
                columnSorter.setTargetFlowTechnology(techonolgyTypeName);
                headerListener.setTargetFlowTechnology(techonolgyTypeName);
            }
        }

        // Whatever else changed, NFViewUtils picks the refresh level by comparing old and new
        // settings; a NONE result skips the refresh.
        NFResources.ViewRefreshLevel refreshLevel = NFViewUtils.getRefreshLevel(oldNFViewSettings, newNFViewSettings);
        refreshView(refreshLevel);
    }


    public void netflowColorMappingChanged(final NetflowColorMappingChangeEvent e) {
        // Reuses the cached data with zero timestamps through the CACHED level.
        refreshView(NFResources.ViewRefreshLevel.CACHED);
    }

    @Override
    public void addressPropertiesChanged(final IpAddressPropertiesChangeEvent event) {
        // Refreshes only when at least one of the three mapping preferences is on; with all three
        // false an address property change does nothing here.
        boolean useIpMapping = preferences.getGeneralBooleanPreference("useIpMapping");
        boolean useIpBlacklist = preferences.getGeneralBooleanPreference("useIpBlacklist");
        boolean useVsomMapping = preferences.getGeneralBooleanPreference("useVsomMapping");

        if (useIpBlacklist || useIpMapping || useVsomMapping) {
            refreshView(NFResources.ViewRefreshLevel.CACHED);
        }
    }

    @Override
    public void customApplicationsChanged(final List<CustomApplicationChangeEvent> event) {
        // Any custom application change, whatever the event list holds, leads to a CACHED refresh.
        refreshView(NFResources.ViewRefreshLevel.CACHED);
    }

    @Override
    public void preferenceChange(final PreferenceChangeEvent evt) {
        // Reached for changes to any of the four general preferences registered in the
        // constructor.
        refreshView(NFResources.ViewRefreshLevel.CACHED);
    }

    @Override
    public void filterSettingsChanged(final NFViewId viewId, final UUID selectedFilterUuid,
                                      final List<String> sortedFilterNameList,
                                      final Set<UUID> changedFilters, final Set<UUID> deletedFilters) {

        // Uses this panel's own view id, not the viewId argument, and refreshes only if the
        // selected filter is among the changed ones; a null set or a change to another filter does
        // nothing, and deleted filters are not checked.
        final NFViewSettings currentViewSettings = viewSettingsManager.getViewSettings(this.viewId);

        if (changedFilters != null && changedFilters.contains(currentViewSettings.getSelectedDisplayFilterUuid())) {
            refreshView(NFResources.ViewRefreshLevel.CACHED_TIMESTAMP);
        }
    }

    @Override
    public void filterSettingsChanged(final List<String> sortedFilterNameList,
                                      final Set<UUID> changedFilters,
                                      final Set<UUID> deletedFilters) {

        // Same check as the overload above, for notifications that carry no view id.
        final NFViewSettings currentViewSettings = viewSettingsManager.getViewSettings(this.viewId);

        if (changedFilters != null && changedFilters.contains(currentViewSettings.getSelectedDisplayFilterUuid())) {
            refreshView(NFResources.ViewRefreshLevel.CACHED_TIMESTAMP);
        }
    }

    /**
     * Restarts the flow timer when polling is enabled and not paused, then refreshes the view
     * from the cache with a new timestamp.
     */
    private void resetTimer() {
        // Stopping and starting the timer again picks up the changed poll interval; when polling
        // is off or paused the timer is left alone, but the CACHED_TIMESTAMP refresh below runs in
        // every case.
        if (NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(deviceSerial, configManager) && !NFStatusStateUtils
                .isRefreshingPaused(nfController)) {
            NFRequest request = new NFRequest(this, NFCommands.STOP_FLOW_TIMER);
            controllerMediator.getController(NFControllerType.DEVICE, deviceSerial).executeSync(request);

            NFTimerRequest timerRequest = new NFTimerRequest(this,
                    NFCommands.START_FLOW_TIMER, new DeviceInfoRequestParameters(deviceSerial,
                    deviceInfoSystemName
            ));
            controllerMediator.getController(NFControllerType.DEVICE, deviceSerial).executeSync(timerRequest);
        }

        refreshView(NFResources.ViewRefreshLevel.CACHED_TIMESTAMP);
    }

    /**
     * Listens for device settings changes and resets the flow timer when the poll interval
     * of this device changes.
     */
    private class DeviceConfigListener extends SdfConfigAdapter {

        @Override
        public void deviceConfigEvent(final DeviceConfigEvent event) {
            // Only settings changes whose poll interval differs for this device reset the timer.
            if (DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED.equals(event.getType()) && isPollIntervalChanged(
                    event)) {
                resetTimer();
            }
        }

        @Override
        public void deviceConfigBulkEvent(final DeviceConfigBulkEvent event) {
            if (DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED.equals(event.getType())
                    && isPollIntervalChanged(event)) {
                resetTimer();
            }
        }

        /**
         * True only when the event is for this device and the old and new poll intervals differ,
         * e.g. 60 to 30 gives true and 60 to 60 false; a null event fails validation.
         */
        private boolean isPollIntervalChanged(final DeviceConfigEvent event) {
            ValidationUtils.checkNull(event);

            return event.getSerial().equals(deviceSerial)
                    && event.getOldDeviceSettings().getPollInterval() != event.getDeviceSettings().getPollInterval();
        }

        private boolean isPollIntervalChanged(final DeviceConfigBulkEvent event) {
            ValidationUtils.checkNull(event);

            // For bulk events this device must be among the serials, and its own old and new
            // settings are then compared.
            return event.getSerials().contains(deviceSerial)
                    && event.getOldDeviceSettings(deviceSerial).getPollInterval() != event
                    .getDeviceSettings(deviceSerial).getPollInterval();
        }
    }

    private class DeviceMonitorModelListener extends AbstractDeviceRefreshListener {

        public DeviceMonitorModelListener(final HierarchyMonitorModel monitorModel) {
            super(monitorModel);
        }

        @Override
        public void interfaceAdded(final DeviceSerial serial, final List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
            // Interface additions, removals and configuration changes for this device refresh with
            // CACHED_TIMESTAMP; events for other serials are ignored.
            if (serial.equals(deviceSerial)) {
                refreshView(NFResources.ViewRefreshLevel.CACHED_TIMESTAMP);
            }
        }

        @Override
        public void interfaceRemoved(final DeviceSerial serial, final String interfaceName) {
            if (serial.equals(deviceSerial)) {
                refreshView(NFResources.ViewRefreshLevel.CACHED_TIMESTAMP);
            }
        }

        @Override
        public void deviceRefreshed(final RouterMonitorModel device) {
            // Nothing special to do here, except wait for table refresh events to come in
        }

        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(final RouterMonitorModel router) {
            if (router.getSerial().equals(deviceSerial)) {
                refreshView(NFResources.ViewRefreshLevel.CACHED_TIMESTAMP);
            }
        }
    }

    private boolean hasTableColumn(final String columnName) {
        // Linear scan of header values; columnName must not be null since equals is called on it,
        // and an empty column model gives false.
        Enumeration<TableColumn> tableColumns = table.getColumnModel().getColumns();

        while (tableColumns.hasMoreElements()) {
            TableColumn tableColumn = tableColumns.nextElement();

            if (columnName.equals(tableColumn.getHeaderValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void update(final ModelEvent event) {
        // For an NFEvent it builds the template configuration and field-name map from the entries,
        // extends the saved column order, gives the table its new configuration and entries,
        // reapplies the saved sort, then re-syncs the topology selection. NFEmptyEvent empties the
        // table; other events are ignored.
        if (event instanceof NFEvent) {
            NFEvent netflowEvent = (NFEvent) event;

            TreeSet<InfoElementId> sortedFieldSet = new TreeSet<>(new Comparator<InfoElementId>() {

                @Override
                public int compare(final InfoElementId o1, final InfoElementId o2) {
                    long fieldType1 = o1.getValue();
                    long fieldType2 = o2.getValue();

                    return Long.compare(fieldType1, fieldType2);
                }
            });

            List<NetFlowEntry> netFlowEntries = netflowEvent.getTaskReturn().getNetFlowEntries();
            Map<InfoElementId, String> fieldNameMap = new HashMap<>();
            // The template and field names come from processing the event's flow entries together
            // with the options manager the event carries.
            NFDynamicConfigResult dynamicConfigResult = NFDynamicConfigUtil.processDynamicConfig(flexFlowTemplateConfigurationManager,
                    optionsTypeManager, matcher, netflowEvent.getTaskReturn().getFlexFlowOptionsManager(),
                    netFlowEntries, false, false);

            FlexFlowTemplateConfiguration dynamicConfig = dynamicConfigResult.getFlexFlowTemplateConfiguration();
            fieldNameMap.putAll(dynamicConfigResult.getFieldNameMap());
            // Saved before updateTemplateConfiguration, so the persister shared with the model's
            // sorter already lists any new fields when the table applies the configuration.
            saveColumnOrder(dynamicConfig);
            table.setFieldNameMap(fieldNameMap);

            table.updateTemplateConfiguration(dynamicConfig, netflowEvent.getTaskReturn().getFlexFlowOptionsManager(),
                    netflowEvent.getTaskReturn().getNetFlowEntries());

            NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
            Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = viewSettings.getSelectedFlowTechnologyTypes();

            String technologyTypeName = FlowTechnologyType.ALL.getDisplayName();

            // Same key rule as elsewhere: exactly one selected type uses its display name,
            // anything else uses ALL.
            if (selectedFlowTechTypes.size() == 1) {
                FlowTechnologyTypeDefinition selectedType = selectedFlowTechTypes.iterator().next();
                technologyTypeName = selectedType.getTechnologyType().getDisplayName();
            }

            String sortColumn = columnPersister.getSavedSortColumn(technologyTypeName);
            boolean ascending = columnPersister.getSavedColumnSortDirection(technologyTypeName);

            // The saved sort is applied only when that column exists in the new configuration; a
            // sort saved on a field absent from the current flows is skipped.
            if (hasTableColumn(sortColumn)) {
                table.sortColumn(sortColumn, true, ascending);
            }

            UUID selectedFlow = table.getSelectedFlow();

            // A selection still present in the table is broadcast to the topology again; with
            // none, the topology's selection and highlighting are cleared while updatingTopology
            // is set, so viewSubscriber ignores any event this produces.
            if (selectedFlow != null) {
                selectFlowInTopology(selectedFlow);
            } else {
                updatingTopology = true;
                topologyController.getTopology().clearSelection();
                topologyController.getTopology().clearHighlighting();
                updatingTopology = false;
            }
        } else if (event instanceof NFEmptyEvent) {
            // An empty configuration, no options manager and no entries leave the table without
            // columns or rows.
            table.updateTemplateConfiguration(new FlexFlowTemplateConfiguration(""), null, new ArrayList<NetFlowEntry>());
        }
    }

    private void saveColumnOrder(final FlexFlowTemplateConfiguration dynamicConfig) {
        // Appends template fields missing from the saved order for the current technology key and
        // keeps existing positions, e.g. saved [A, B] with fields B and C becomes [A, B, C].
        // Nothing is written when the result is empty.
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = viewSettings.getSelectedFlowTechnologyTypes();
        String flowTechTypeName = null;

        if (selectedFlowTechTypes.size() == 1) {
            FlowTechnologyTypeDefinition flowTechType = selectedFlowTechTypes.iterator().next();
            flowTechTypeName = flowTechType.getTechnologyType().getDisplayName();
        } else {
            flowTechTypeName = FlowTechnologyType.ALL.getDisplayName();
        }

        List<String> savedColumnOrder = new ArrayList<>(columnPersister.getSavedColumnOrder(flowTechTypeName));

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

    private void saveColumnOrder(String flowTechType, final List<String> orderedColumnNames) {
        // Names not defined by the template configuration manager are dropped before the order is
        // stored.
        List<String> updatedOrderedColumnNames = FlexFlowTemplateConfigurationManager.removeUndefinedFieldNamesFromList(
                orderedColumnNames);
        columnPersister.setSavedColumnOrder(flowTechType, updatedOrderedColumnNames);
    }

    private void handleColumnMoved(final TableColumnModelEvent e) {
        // Rebuilds the saved order so the moved column follows its new left neighbour. Example:
        // saved [A, B, C, D], D dragged to index 1 with A at index 0; D is removed giving [A, B,
        // C], A is found at 0 and D is inserted at 1, giving [A, D, B, C]. A move to index 0 puts
        // the column first; if the left neighbour is not in the saved order the column is not
        // inserted again.
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        Set<FlowTechnologyTypeDefinition> selectedFlowTechTypes = viewSettings.getSelectedFlowTechnologyTypes();
        String flowTechTypeName = null;

        if (selectedFlowTechTypes.size() == 1) {
            FlowTechnologyTypeDefinition flowTechType = selectedFlowTechTypes.iterator().next();
            flowTechTypeName = flowTechType.getTechnologyType().getDisplayName();
        } else {
            flowTechTypeName = FlowTechnologyType.ALL.getDisplayName();
        }

        ArrayList<String> savedColumnOrder =
                new ArrayList<>(columnPersister.getSavedColumnOrder(flowTechTypeName));

        // The target index is where the moved column now sits in the column model.
        int colIndex = e.getToIndex();
        TableColumn column = table.getColumnModel().getColumn(colIndex);

        // Remove first, then re-insert at the new position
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

        saveColumnOrder(flowTechTypeName, savedColumnOrder);
    }

    /**
     * Select the flow with the given ID in the topology.
     *
     * @param flowId - ID of the flow to select
     */
    private void selectFlowInTopology(final UUID flowId) {
        List<UUID> flows = new ArrayList<>();
        flows.add(flowId);
        // The flag is held while view subscribers are updated, so if the event reaches
        // viewSubscriber during that call it is not applied back to the table.
        updatingTopology = true;
        ViewEvent event = new FlowSelectionEvent(this, NFViewEvents.DEVICE_SELECT_FLOWS, flows);
        nfController.updateViewSubscribers(event);
        updatingTopology = false;
    }

    @Override
    public String getSearchString() {
        // Returns an empty string before addComponents has built the field.
        if (flexSearchField != null) {
            return flexSearchField.getText();
        }

        return "";
    }

    @Override
    public void setSearchString(final String flexSearchString) {
        String fixedFlexSearchString = flexSearchString;

        // A null string becomes an empty search; the text is then set and the search executed at
        // once.
        if (fixedFlexSearchString == null) {
            fixedFlexSearchString = "";
        }

        flexSearchField.setText(fixedFlexSearchString);
        flexSearchField.updateAndExecute();
    }
}

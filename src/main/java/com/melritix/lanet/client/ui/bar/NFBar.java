/*
 * Builds and owns a JIDE CommandBar of NetFlow controls for one device view, and wraps most
 * controls in an NFAction kept in a map keyed by NFBarComponents. The constructor gets the device
 * controller from the NetFlow mediator and builds the controls. It then attaches several of them
 * to the enable action, initializes their state and registers them as config listeners, and sets
 * up report-window tracking. After that the bar reacts to view events: a new-filter preview opens
 * the display filter dialog, and historical report open/close events disable or re-enable
 * playback-related controls. saveUiSettings and cleanUp pass through to every action still in the
 * map.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.action.CommandBar;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.CustomListComboBox;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.action.UiSettingsStorable;
import com.melritix.lanet.client.ui.netflow.device.HistoricalNetflowType;
import com.melritix.lanet.client.ui.netflow.dialog.DisplayFilterDialog;
import com.melritix.lanet.client.ui.netflow.event.NFHistoricalReportViewStateEvent;
import com.melritix.lanet.client.ui.netflow.event.NFNewFilterDialogEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.frame.HistoricalFrame;
import com.melritix.lanet.client.ui.topology.NetflowDeviceTopologyController;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemViewUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.Controller;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The NFBar class houses the CommandBar with the NetFlow controls of a device view.
 * <p/>
 * The following actions are supported:
 * <ul>
 * <li>Topology zoom in/out</li>
 * <li>Enable Polling</li>
 * <li>Pause Display</li>
 * <li>Technology type</li>
 * <li>Display Filter</li>
 * <li>Color Mapping</li>
 * <li>End Points</li>
 * <li>Playback, when historical flows are licensed</li>
 * <li>Polling label</li>
 * </ul>
 */
public class NFBar implements UiSettingsStorable, ViewSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();

    private final CommandBar bar;
    private final Container parent;

    /**
     * Device-level NetFlow controller taken from the mediator; it is null when no mediator is
     * registered, and is handed as-is to the actions that take it.
     */
    private final NFDeviceController controller;
    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private final String deviceInfoIpAddress;
    private final NetflowDeviceTopologyController topologyController;
    private final ObjectWrapper<Controllers> controllers;
    /**
     * One action per added control; the zoom buttons, separators, struts and the "End Points:"
     * label are added to the bar without an entry here, so init, save and cleanup never reach
     * them.
     */
    private Map<NFBarComponents, NFAction<?>> actionMap = new HashMap<>();
    private final NFViewId viewId;
    /**
     * Maps a view id to the controls that get disabled while that view's report window is open;
     * filled by initReportActionMap with a single entry.
     */
    private final Map<NFViewId, List<NFBarComponents>> reportViewMap;
    private final ClientServices services;
    /**
     * Kept so update can mark the display filter button selected while the filter dialog is shown.
     */
    private JButton displayFilterButton;

    /**
     * The init calls run in a fixed order: actionMap must be filled by addComponentsToBar before
     * the attach, state and report-state steps read it. reportViewMap must be filled before
     * initReportButtonStates, which otherwise returns early.
     */
    public NFBar(Container parent,
                 ClientServices services,
                 ObjectWrapper<Controllers> controllers,
                 DeviceSerial deviceSerial,
                 String deviceInfoSystemName,
                 String deviceInfoIpAddress,
                 NetflowDeviceTopologyController topologyController) {
        bar = new CommandBar();
        reportViewMap = new HashMap<>();
        viewId = NFViewId.getInstance(NFViewId.Type.DEVICE);
        this.parent = parent;
        this.services = services;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.deviceInfoIpAddress = deviceInfoIpAddress;
        this.topologyController = topologyController;
        this.controllers = controllers;
        if (this.controllers.has(Controllers.NETFLOW_MEDIATOR)) {
            NFControllerMediator mediator = this.controllers.get(Controllers.NETFLOW_MEDIATOR);
            this.controller = mediator.getController(NFControllerType.DEVICE, deviceSerial);
            this.controller.addSubscriber(this);
            // A failure to register the playback controller is only logged, so the bar is still
            // built without it.
            try {
                mediator.addController(NFControllerType.HISTORICAL_PLAYBACK, deviceSerial);
            } catch (Exception e) {
                LOGGER.error("A problem occurred while adding a controller to the mediator", e);
            }
        } else {
            this.controller = null;
        }
        initSettings();
        addComponentsToBar();
        attachEnableButtonActions();
        initComponentStates();
        initReportActionMap();
        initReportButtonStates();
        // The bar subscribes to historical events only after it is fully built, so update always
        // finds displayFilterButton and actionMap filled.
        if (this.controllers.has(Controllers.NETFLOW_HISTORICAL)) {
            Controller historicalController = this.controllers.get(Controllers.NETFLOW_HISTORICAL);
            historicalController.addSubscriber(this);
        }
    }

    private void initSettings() {
        bar.setFloatable(false);
        bar.setMenuBar(true);
        bar.setPaintBackground(true);
        bar.setStretch(false);

        bar.putClientProperty("setOpaqueRecursively.excluded", Boolean.TRUE);
    }

    private void addEnableButton() {
        final NFAction<JButton> action = createEnableAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.ENABLE, action);
    }

    private void addPauseButton() {
        final NFAction<JButton> action = createPauseAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.PAUSE, action);
    }

    private void addTechnologyTypeCombo() {
        final NFAction<ListExComboBox> action = createTechnologyTypeComboAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.TECHNOLOGY_TYPE_COMBO, action);
    }

    private void addDisplayFilterButton() {
        final NFAction<JButton> action = createDisplayFilterAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.DISPLAY_FILTER, action);
    }

    /**
     * The 4-pixel strut after the combo gives spacing before the color mapping button.
     */
    private void addDisplayFilterCombo() {
        final NFAction<ListExComboBox> action = createFilterComboAction();
        bar.add(action.getComponent());
        bar.add(Box.createHorizontalStrut(4));
        actionMap.put(NFBarComponents.DISPLAY_FILTER_COMBO, action);
    }

    private void addColorMapButton() {
        final NFAction<JButton> action = createColorMappingAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.COLOR_MAPPING, action);
    }

    private void addColorMapCombo() {

        final NFAction<ListExComboBox> action = createColorMappingComboAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.COLOR_MAPPING_COMBO, action);
    }

    private void addEndPointCombo() {
        final NFAction<ListExComboBox> action = createEndPointAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.END_POINT_COMBO, action);
    }

    private void addPlaybackButton() {
        final NFAction<JButton> action = createPlaybackAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.PLAYBACK, action);
    }

    private void addHelpButton() {
        final NFAction<JButton> action = createHelpAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.HELP, action);
    }

    private void addPollingLabel() {
        final NFAction<JLabel> action = createPollingAction();
        bar.add(action.getComponent());
        actionMap.put(NFBarComponents.POLLING_LABEL, action);
    }

    /**
     * Add order is the left-to-right layout order, and it also decides which NFBarComponents keys
     * exist in actionMap.
     */
    private void addComponentsToBar() {
        addTopologyZoomButtons();
        bar.addSeparator();
        addEnableButton();
        addPauseButton();
        bar.addSeparator();
        addTechnologyTypeCombo();
        addDisplayFilterButton();
        addDisplayFilterCombo();
        addColorMapButton();
        addColorMapCombo();
        bar.add(Box.createHorizontalStrut(4));
        bar.add(createEndPointLabel());
        addEndPointCombo();
        bar.addSeparator();
        // Playback is added only when license features are present and historical flows are
        // supported; without it PLAYBACK has no entry, and doReportButtonState skips it through
        // its containsKey check.
        final LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
            addPlaybackButton();
        }
        bar.add(Box.createHorizontalStrut(4));
        addPollingLabel();
        bar.add(Box.createHorizontalStrut(4));
        bar.addExpansion();
    }

    /**
     * Both zoom buttons wrap actions owned by the topology, so they follow the topology's state
     * and not an NFAction.
     */
    private void addTopologyZoomButtons() {
        final NetflowTopology topology = topologyController.getTopology();

        JideButton zoomInButton = SystemViewUtil.createCommandBarButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection
                .ZOOM_IN), false, true);
        zoomInButton.setFocusPainted(false);
        bar.add(zoomInButton);
        bar.add(SystemViewUtil.createCommandBarButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_OUT), false,
                true));
    }

    /**
     * Needs the ENABLE, PAUSE, DISPLAY_FILTER_COMBO, COLOR_MAPPING_COMBO and END_POINT_COMBO
     * entries, which addComponentsToBar always creates; the technology combo, filter and color
     * buttons, playback and polling label are not attached.
     */
    private void attachEnableButtonActions() {
        final NFAction<?> enableAction = actionMap.get(NFBarComponents.ENABLE);
        enableAction.attachAction(actionMap.get(NFBarComponents.PAUSE));
        enableAction.attachAction(actionMap.get(NFBarComponents.DISPLAY_FILTER_COMBO));
        enableAction.attachAction(actionMap.get(NFBarComponents.COLOR_MAPPING_COMBO));
        enableAction.attachAction(actionMap.get(NFBarComponents.END_POINT_COMBO));
    }

    /**
     * Every action in the map gets its initial state and is registered as a config listener;
     * cleanUp removes these listeners again.
     */
    private void initComponentStates() {

        final SdfConfigManager configManager = services.getSdfConfigManager();
        for (NFAction<?> action : actionMap.values()) {
            action.initComponentState();

            // Hook up the action listeners
            configManager.addSdfConfigListener(action);
        }

    }

    /**
     * Handles a historical frame that was already open before this bar was created, so its report
     * controls start disabled, as if an open event had arrived.
     */
    private void initReportButtonStates() {
        if (controllers.has(Controllers.NETFLOW_HISTORICAL)) {
            NFHistoricalController historicalController = controllers.get(Controllers.NETFLOW_HISTORICAL);
            if (historicalController.isHistoricalFrameShowing()) {
                // Only a HistoricalFrame gives a view id; any other window type leaves the buttons
                // unchanged.
                if (historicalController.getHistorialWindow() instanceof HistoricalFrame) {
                    HistoricalFrame historicalFrame = (HistoricalFrame) historicalController.getHistorialWindow();
                    NFViewId viewId = historicalFrame.getViewId();
                    doReportButtonState(viewId, true);
                }

            }
        }
    }

    private NFAction<JButton> createEnableAction() {
        final ImageIcon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/polling.png");
        JButton button = new JideButton("", icon);
        button.setText("Enable Polling");
        button.setToolTipText("Enable/Disable NetFlow Polling");
        NFEnableAction action = new NFEnableAction(button, controller, deviceSerial, services);
        return action;
    }

    private NFAction<JButton> createPauseAction() {
        final JButton button = new JideButton("", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/display_pause.png"));
        button.setText("Pause Display");
        button.setToolTipText("Pause/Resume Display");
        return new NFPauseDisplayAction(services.getTimeService(), button, services.getNFViewSettingsManager(), controller, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);
    }

    private NFAction<ListExComboBox> createTechnologyTypeComboAction() {
        final ListExComboBox combo = new CustomListComboBox();
        return new NFTechnologyComboAction(combo, viewId, services, deviceSerial);
    }

    private NFAction<JButton> createDisplayFilterAction() {
        final ImageIcon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_display.png");
        // The button is stored in a field as well as handed to the action, because update toggles
        // its selected state.
        displayFilterButton = new JideButton("", icon);
        displayFilterButton.setToolTipText("Display Filter");
        displayFilterButton.setMargin(new Insets(5, 5, 5, 5));
        return new NFDeviceDisplayFilterAction(displayFilterButton, NFViewId.getInstance(NFViewId.Type.DEVICE), deviceSerial, deviceInfoSystemName, deviceInfoIpAddress, services);
    }

    private NFAction<ListExComboBox> createFilterComboAction() {
        final ListExComboBox combo = new CustomListComboBox();
        return new NFFilterComboDeviceAction(services, controller, combo, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);
    }

    private NFAction<JButton> createColorMappingAction() {
        final ImageIcon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/color_mapping.png");
        JButton button = new JideButton("", icon);
        button.setToolTipText("Color Mapping");
        button.setMargin(new Insets(5, 5, 5, 5));
        return new NFColorMappingAction(button, viewId, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress, services);
    }

    private NFAction<ListExComboBox> createColorMappingComboAction() {
        EnumSet<ColorMappingType> colorMappingTypes = EnumSet.allOf(ColorMappingType.class);
        ListExComboBox combo = new CustomListComboBox(colorMappingTypes.toArray());
        combo.setEditable(false);
        combo.setRenderer(Renderers.<ColorMappingType>getLabeledListCellRenderer());

        // The prototype sizes the combo to the DISPLAY_FILTER name plus two spaces, whatever item
        // is selected, and the minimum size is pinned to that preferred size.
        combo.setPrototypeDisplayValue(ColorMappingType.DISPLAY_FILTER.getDisplayName() + "  ");
        combo.setMinimumSize(combo.getPreferredSize());
        return new ColorMappingComboDeviceAction(services, controller, combo, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);
    }

    private JLabel createEndPointLabel() {
        return new JLabel("End Points:");
    }

    private NFAction<ListExComboBox> createEndPointAction() {
        EnumSet<NFResources.EndPointType> endPointTypes = EnumSet.allOf(NFResources.EndPointType.class);
        ListExComboBox combo = new CustomListComboBox(endPointTypes.toArray());
        combo.setEditable(false);
        combo.setRenderer(Renderers.<NFResources.EndPointType>getLabeledListCellRenderer());

        // Sized the same way as the color mapping combo, using the PROTOCOL_APPLICATION name plus
        // two spaces.
        combo.setPrototypeDisplayValue(NFResources.EndPointType.PROTOCOL_APPLICATION.getDisplayName() + "  ");
        combo.setMinimumSize(combo.getPreferredSize());

        return new NFSelectEndPointDeviceAction(combo, NFViewId.getInstance(NFViewId.Type.DEVICE), services, controller, deviceSerial);
    }

    private NFAction<JButton> createPlaybackAction() {
        final ImageIcon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/historical_base.png");
        final JideButton button = new JideButton(HistoricalNetflowType.PLAYBACK.getShortName(), icon);
        button.setName(HistoricalNetflowType.PLAYBACK.getShortName());
        button.setToolTipText(HistoricalNetflowType.PLAYBACK.getDisplayName());
        NFPlaybackAction action = new NFPlaybackAction(controllers, button, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress, services);
        return action;
    }

    /**
     * Polling type, poll interval, monitor-only flag and NetFlow support are read from the config
     * manager once, when the label is created.
     */
    private NFAction<JLabel> createPollingAction() {
        final JLabel label = new JLabel();
        label.setForeground(Color.BLACK);

        final SdfConfigManager configManager = services.getSdfConfigManager();
        final boolean monitorOnly = configManager.isMonitorOnlyDevice(deviceSerial);
        final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        final NFPollingLabelAction action = new NFPollingLabelAction(controller, label, deviceSerial, deviceSettings.getNetflowPollingType(), monitorOnly, deviceSettings.getPollInterval(), configManager.getDeviceInfo(deviceSerial).isNetflowSupported());
        configManager.addSdfConfigListener(action);
        // The label action also subscribes to the device controller, so it receives controller
        // events as well as config changes.
        controller.addSubscriber(action);
        return action;
    }

    private NFAction<JButton> createHelpAction() {
        final JButton button = new JideButton(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/help_16x16.png"));
        button.setToolTipText("Help");
        button.setMargin(new Insets(5, 5, 5, 5));
        return new NFHelpAction(button, deviceSerial);
    }

    /**
     * Reverses the constructor's registrations: each action is cleaned up and removed as a config
     * listener, and the bar leaves both controllers and drops all its components.
     */
    public void cleanUp() {
        SdfConfigManager configManager = services.getSdfConfigManager();
        for (NFAction<?> action : actionMap.values()) {
            action.cleanUp();
            configManager.removeSdfConfigListener(action);
        }

        // Once cleared, later saveUiSettings calls and report state events find no actions and
        // change nothing.
        actionMap.clear();
        controller.removeSubscriber(this);
        if (controllers.has(Controllers.NETFLOW_HISTORICAL)) {
            Controller historicalController = controllers.get(Controllers.NETFLOW_HISTORICAL);
            historicalController.removeSubscriber(this);
        }
        bar.removeAll();

    }

    public CommandBar getBar() {
        return bar;
    }

    /**
     * Each action saves its own UI settings; the bar stores nothing itself.
     */
    @Override
    public void saveUiSettings() {
        for (NFAction<?> action : actionMap.values()) {
            action.saveUiSettings();
        }
    }

    /**
     * Only two event types are handled; all others are ignored.
     */
    @Override
    public void update(ViewEvent event) {
        if (event instanceof NFNewFilterDialogEvent) {
            NFNewFilterDialogEvent newFilterEvent = (NFNewFilterDialogEvent) event;
            // Reacts only to the new-filter preview event for the DEVICE view; events for other
            // views or other dialog types fall through.
            if ((newFilterEvent.getViewId().equals(NFViewId.getInstance(NFViewId.Type.DEVICE))) && (newFilterEvent.getType().equals(NFViewEvents.DISPLAY_FILTER_DIALOG_NEW_FILTER_PREVIEW))) {
                displayFilterButton.setSelected(true);
                NFViewSettingsManager viewSettingsManager = services.getNFViewSettingsManager();
                NFViewSettings viewSettings = viewSettingsManager.getViewSettings(newFilterEvent.getViewId());
                // The dialog is opened with the event's filter uuid plus the view's currently
                // selected filter uuid, owned by the frame that contains this bar's parent.
                DisplayFilterDialog.showDialog(SdfUiUtils.getParentFrame(parent), true, newFilterEvent.getDisplayFilterUuid(), viewSettings.getSelectedDisplayFilterUuid(),
                        newFilterEvent.getRepositorySet(), newFilterEvent.getViewId(), null, services);
                // The button is deselected again once showDialog returns.
                displayFilterButton.setSelected(false);
            }
        } else if (event instanceof NFHistoricalReportViewStateEvent) {
            NFHistoricalReportViewStateEvent reportEvent = (NFHistoricalReportViewStateEvent) event;
            doReportButtonState(reportEvent.getViewId(), reportEvent.isReportWindowOpen());
        }

    }

    /**
     * Only the HISTORICAL_PLAYBACK view is mapped; report events for any other view id are ignored
     * by doReportButtonState.
     */
    private void initReportActionMap() {

        final NFBarComponents[] relatedComponents = {
                NFBarComponents.REPORT,
                NFBarComponents.AGGREGATION,
                NFBarComponents.DISSEMINATION,
                NFBarComponents.TIME_SERIES
        };

        reportViewMap.put(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK), Arrays.asList(relatedComponents));
    }

    /**
     * Open disables just the mapped report controls, while close re-enables those plus PLAYBACK.
     * For example, an open event for HISTORICAL_PLAYBACK sets REPORT, AGGREGATION, DISSEMINATION
     * and TIME_SERIES to disabled, and the close event enables all five. Of these keys only
     * PLAYBACK is ever added to actionMap by this class.
     */
    private void doReportButtonState(NFViewId viewId, boolean isOpen) {
        // Unmapped view ids return here, which also covers the open case where reportViewMap.get
        // would return null.
        if (!reportViewMap.containsKey(viewId)) {
            return;
        }

        List<NFBarComponents> relatedComponents = new ArrayList<>();

        if (isOpen) {
            relatedComponents = reportViewMap.get(viewId);
        } else {
            NFBarComponents[] componentArray = {
                    NFBarComponents.PLAYBACK,
                    NFBarComponents.REPORT,
                    NFBarComponents.AGGREGATION,
                    NFBarComponents.DISSEMINATION,
                    NFBarComponents.TIME_SERIES
            };

            relatedComponents = Arrays.asList(componentArray);
        }

        // Keys missing from actionMap and actions without a component are skipped, so the loop
        // touches only controls this bar actually added.
        for (NFBarComponents relatedComponent : relatedComponents) {
            if (actionMap.containsKey(relatedComponent)) {
                NFAction action = actionMap.get(relatedComponent);
                JComponent component = (JComponent) action.getComponent();
                if (component != null) {
                    component.setEnabled(!isOpen);
                }
            }
        }

    }

}

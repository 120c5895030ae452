/*
 * Builds the NetFlow view for one interface of a device: a command bar with polling, pause,
 * chart-type and fill controls above a split pane of charts. The constructor first stores the
 * aggregate type for the preferred chart type in the controller's interface state, then registers
 * a fill listener, builds the bar and the split pane, and subscribes a status bar proxy. It then
 * links the enable-polling action to the pause, fill and chart-type actions, and starts every
 * action as a config listener. Each bar factory method puts its action into actionMap, which the
 * attach, init and cleanup steps read. close undoes all this in a fixed order, and the static
 * getFilterDirection maps an InterfaceDirection to a flow filter direction.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceUpdateStateRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.client.ui.bar.NFBarComponents;
import com.melritix.lanet.client.ui.bar.NFPollingLabelAction;
import com.melritix.lanet.client.ui.netflow.inter.action.NFInterfaceChartTypeAction;
import com.melritix.lanet.client.ui.netflow.inter.action.NFInterfaceEnablePollingAction;
import com.melritix.lanet.client.ui.netflow.inter.action.NFInterfaceFillAction;
import com.melritix.lanet.client.ui.netflow.inter.action.NFInterfacePausePollingAction;
import com.melritix.lanet.client.ui.netflow.inter.listener.NFInterfaceFillChartListener;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfacePanel extends TechnologyPanel {

    private final String interfaceName;
    private NFInterfaceSplitPane interfaceSplitPane;
    private final NFInterfaceController controller;
    /**
     * Filled by the create* bar methods with POLLING_LABEL, FILL_CHART, ENABLE, PAUSE and
     * CHART_TYPE entries; set to null by cleanUpActions during close.
     */
    private Map<NFBarComponents, NFAction<?>> actionMap = new HashMap<>();
    private final ClientServices services;
    private final ClientPreferences preferences;
    private final SdfConfigManager configManager;
    private NFInterfacePanelStatusBarProxy statusBarProxy;
    private static final Logger LOGGER = LogManager.getLogger();
    private NFInterfaceFillChartListener fillListener;

    public NFInterfacePanel(ClientServices services, NFInterfaceController controller, String interfaceName) {
        super(TechnologyType.NETFLOW);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(interfaceName);
        this.configManager = services.getSdfConfigManager();
        this.controller = controller;
        this.services = services;
        this.preferences = services.getClientPreferences();
        this.interfaceName = interfaceName;
        // executeSync updates the interface state before the bar and charts are created, so they
        // see the preferred aggregate type.
        initAggregateType();
        // The fill listener must exist before createCommandBar, because every chart-type menu
        // action is given it.
        fillListener = new NFInterfaceFillChartListener(this.controller);
        this.controller.addSubscriber(fillListener);
        setLayout(new BorderLayout());
        add(createCommandBar(), BorderLayout.NORTH);
        add(createChartsSplitPane(), BorderLayout.CENTER);
        this.statusBarProxy = new NFInterfacePanelStatusBarProxy(this.services, this.controller.getDeviceSerial(), this.interfaceName);
        this.controller.addSubscriber(statusBarProxy);
        // Relies on createCommandBar having filled actionMap; if the order changes, map lookups
        // return null and attachAction fails.
        attachEnableButtonActions();
        initActions();
    }

    private void initAggregateType() {
        // The chart type preference is stored per device serial and interface under "nfChartType";
        // createChartTypeViewButton reads the same key for its label.
        String charTypeName = preferences.getInterfaceStringPreference("nfChartType", controller.getDeviceSerial(), interfaceName);
        NetFlowChartType chartType = NetFlowChartType.getEnumForName(charTypeName);
        NFInterfaceStateBean bean = controller.getInterfaceState(interfaceName);
        // The state bean is changed locally and then sent back through an INTERFACE_UPDATE_STATE
        // request so the controller holds the new aggregate type.
        bean.setAggregateType(NFViewUtils.getAggregateType(chartType));
        NFRequest request = new NFInterfaceUpdateStateRequest(this, NFCommands.INTERFACE_UPDATE_STATE, interfaceName, bean);
        controller.executeSync(request);
    }

    private void initActions() {
        // Each action gets its starting component state and follows config changes; cleanUpActions
        // removes these listeners again.
        for (NFAction<?> action : actionMap.values()) {
            action.initComponentState();
            configManager.addSdfConfigListener(action);
        }
    }

    /**
     * Attaches the pause, fill chart and chart type actions to the enable polling action.
     */
    private void attachEnableButtonActions() {
        NFAction<?> enableAction = actionMap.get(NFBarComponents.ENABLE);
        NFAction<?> pauseAction = actionMap.get(NFBarComponents.PAUSE);
        enableAction.attachAction(pauseAction);
        NFAction<?> fillAction = actionMap.get(NFBarComponents.FILL_CHART);
        enableAction.attachAction(fillAction);
        NFAction<?> chartTypeAction = actionMap.get(NFBarComponents.CHART_TYPE);
        enableAction.attachAction(chartTypeAction);
    }

    private JPanel createChartsSplitPane() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        interfaceSplitPane = new NFInterfaceSplitPane(services, controller, interfaceName);
        panel.add(interfaceSplitPane.getSplitPane(), BorderLayout.CENTER);
        return panel;
    }

    private CommandBar createCommandBar() {
        CommandBar commandBar = new CommandBar();
        commandBar.setFloatable(false);
        commandBar.setPaintBackground(true);
        commandBar.setStretch(true);
        // The order of the add calls sets the left-to-right order of the controls on the bar.
        commandBar.add(createPollingButton());
        commandBar.add(createPauseButton());
        commandBar.add(createViewFlowsLabel());
        commandBar.add(createChartTypeViewButton());
        commandBar.add(createFillChartButton());
        commandBar.addSeparator();
        commandBar.add(Box.createHorizontalStrut(4));
        commandBar.add(createPollingLabel());
        commandBar.addExpansion();
        return commandBar;
    }

    private JLabel createPollingLabel() {
        JLabel label = new JLabel();
        label.setForeground(Color.BLACK);
        NFPollingLabelAction action;
        DeviceSerial serial = controller.getDeviceSerial();
        // Both branches pass the device's NetFlow polling type, poll interval and NetFlow support;
        // monitor-only status is passed on separately through setMonitorOnly.
        boolean monitorOnly = configManager.isMonitorOnlyDevice(serial);
        if (monitorOnly) {
            DeviceSettings settings = configManager.getDeviceSettings(serial);
            action = new NFPollingLabelAction(
                    controller, label, controller.getDeviceSerial(),
                    settings.getNetflowPollingType(), settings.getPollInterval(), configManager.getDeviceInfo(serial).isNetflowSupported());
        } else {
            DeviceInfo info = configManager.getDeviceInfo(serial);
            DeviceSettings deviceSettings = configManager.getDeviceSettings(controller.getDeviceSerial());
            action = new NFPollingLabelAction(
                    controller, label, controller.getDeviceSerial(),
                    deviceSettings.getNetflowPollingType(), deviceSettings.getPollInterval(), info.isNetflowSupported());
        }
        action.setMonitorOnly(monitorOnly);
        // Subscribed to the controller so the label can follow polling changes; stored under
        // POLLING_LABEL so init and cleanup reach it.
        controller.addSubscriber(action);
        actionMap.put(NFBarComponents.POLLING_LABEL, action);
        return label;
    }

    private JButton createFillChartButton() {
        JButton button = new JideButton("Fill Chart");
        button.setToolTipText("Retrieve Historical Data");
        button.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_device.png"));
        button.setFocusPainted(false);
        NFInterfaceFillAction action = new NFInterfaceFillAction(services.getTimeService(), button, controller, interfaceName);
        // The fill action both receives controller events and handles button clicks.
        controller.addSubscriber(action);
        button.addActionListener(action);
        actionMap.put(NFBarComponents.FILL_CHART, action);
        return button;
    }

    private JLabel createViewFlowsLabel() {
        JLabel label = new JLabel("View Flows by");
        label.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 0));
        return label;
    }

    private JButton createPollingButton() {
        JButton button = new JideButton("Enable Polling");
        button.setToolTipText("Enable/disable NetFlow polling for device");
        button.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/polling.png"));
        NFInterfaceEnablePollingAction action = new NFInterfaceEnablePollingAction(services, controller, interfaceName, button);
        button.addActionListener(action);
        actionMap.put(NFBarComponents.ENABLE, action);
        return button;
    }

    private JButton createPauseButton() {
        JButton button = new JideButton("", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/display_pause.png"));
        button.setText("Pause Display");
        button.setToolTipText("Pause/Resume Display");
        NFInterfaceStateBean bean = controller.getInterfaceState(interfaceName);
        // The pause button starts in the paused state held by the controller for this interface.
        button.setSelected(bean.isPollingPaused());
        NFAction<?> action = new NFInterfacePausePollingAction(button, services, controller, interfaceName);
        actionMap.put(NFBarComponents.PAUSE, action);
        return button;
    }

    private JideSplitButton createChartTypeViewButton() {
        String charTypeName = preferences.getInterfaceStringPreference("nfChartType", controller.getDeviceSerial(), interfaceName);
        NetFlowChartType chartType = NetFlowChartType.getEnumForName(charTypeName);
        JideSplitButton button = new JideSplitButton(chartType.toString());
        button.setAlwaysDropdown(true);
        // One dropdown item per chart type, each sharing the fill listener so a change of chart
        // type can reach the fill state.
        for (NetFlowChartType type : NetFlowChartType.values()) {
            Action action = new NFInterfaceChartTypeAction(services, controller, interfaceName, button, type, fillListener);
            button.add(action);
        }
        button.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        // An anonymous NFAction with no overrides wraps the split button, so the enable action can
        // attach it and the init and cleanup loops treat it like the other actions.
        actionMap.put(NFBarComponents.CHART_TYPE, new NFAction<JideSplitButton>(button, controller.getDeviceSerial()) { });
        return button;
    }

    @Override
    public void close() {
        LOGGER.debug("Start NFInterfacePanel close() method");
        // interfaceSplitPane is set to null at the end of close, so this check makes a second
        // close return early.
        if (interfaceSplitPane == null) {
            LOGGER.debug("Skipping NFInterfacePanel close due to null values. This should not be happening.");
            return;
        }
        // Any fill is cancelled and the polling timer stopped before pending commands are
        // cancelled and non-historical controller data is cleared.
        fillListener.cancelFill();
        NFRequest request = new NFRequest(this, NFCommands.INTERFACE_STOP_TIMER);
        controller.executeSync(request);
        controller.cancelAllCommands();
        cleanController();
        cleanUpActions();
        interfaceSplitPane.close();
        removeAll();
        controller.removeSubscriber(statusBarProxy);
        controller.removeSubscriber(fillListener);
        fillListener = null;
        interfaceSplitPane = null;
    }

    private void cleanUpActions() {
        for (NFAction<?> action : actionMap.values()) {
            // UI settings are saved before cleanUp so each action can still read its component
            // state.
            action.saveUiSettings();
            action.cleanUp();
            configManager.removeSdfConfigListener(action);
        }
        actionMap.clear();
        actionMap = null;
    }

    private void cleanController() {
        NFRequest request = new NFRequest(this, NFCommands.CLEAN_NONHISTORICAL_CONTROLLER);
        controller.executeSync(request);
    }

    public static NFFlowInterface getFilterDirection(InterfaceDirection direction) {
        // A direction other than INPUT or OUTPUT throws IllegalArgumentException, and a null
        // direction throws NullPointerException at the switch.
        switch (direction) {
            case INPUT: {
                return NFFlowInterface.INPUT;
            }
            case OUTPUT: {
                return NFFlowInterface.OUTPUT;
            }
            default:
                throw new IllegalArgumentException("There is no interface filter direction associated with: " + direction);
        }
    }
}

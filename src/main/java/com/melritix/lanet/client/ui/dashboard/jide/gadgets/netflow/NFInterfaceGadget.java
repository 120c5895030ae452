/*
 * Builds a dashboard gadget that charts NetFlow traffic for one interface of one device. A command
 * bar lets the user pick the device, interface, direction and chart type, fill the chart with
 * history, and see the polling state. The constructor starts with the first device by host name
 * and the first interface in sorted order. It creates a controller for this gadget and builds the
 * bar and the chart split pane. Each later selection runs update(boolean), which replaces the
 * controller, rebuilds the bar actions and chart panes, and pushes the chart's aggregation type to
 * the controller.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.netflow;

import com.jidesoft.action.CommandBar;
import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.netflow.command.factory.NFInterfaceCommandFactory;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.model.NFClientModel;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceUpdateStateRequest;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.client.ui.bar.NFBarComponents;
import com.melritix.lanet.client.ui.bar.NFPollingLabelAction;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.DeviceSettingsListener;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.InterfaceGadget;
import com.melritix.lanet.client.ui.netflow.inter.NFInterfaceChart;
import com.melritix.lanet.client.ui.netflow.inter.NFInterfaceLegendPanel;
import com.melritix.lanet.client.ui.netflow.inter.NFInterfacePanelStatusBarProxy;
import com.melritix.lanet.client.ui.netflow.inter.action.NFInterfaceEnablePollingAction;
import com.melritix.lanet.client.ui.netflow.inter.action.NFInterfaceFillAction;
import com.melritix.lanet.client.ui.netflow.inter.action.NFInterfacePausePollingAction;
import com.melritix.lanet.client.ui.netflow.inter.listener.NFInterfaceFillChartListener;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subscribes itself to its own controller in addSubscribers, so controller events reach
 * update(ModelEvent).
 */
public class NFInterfaceGadget extends CollapsiblePaneGadget implements ModelSubscriber, InterfaceGadget {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Holds the command bar actions by slot. Each create method overwrites its slot, initActions
	 * registers every entry as a config listener, and removeActions unregisters them and empties
	 * the map.
	 */
	private final Map<NFBarComponents, NFAction<?>> actionMap = new HashMap<>();
	private final SdfConfigManager configManager;
	/**
	 * Controller for the selected serial, built by this gadget and replaced on every
	 * update(boolean). It stays null until the constructor finds a device with interfaces, so the
	 * create methods check it first.
	 */
	private NFInterfaceController controller;
	/**
	 * Interface currently charted. A device switch sets it to the first sorted name; otherwise it
	 * follows the interface combo box choice.
	 */
	private String interfaceName;
	private NFInterfaceFillChartListener listener;
	private NFInterfacePanelStatusBarProxy statusBarProxy;
	private final JideSplitPane mainSplitPane;
	private final NFControllerMediator controllerMediator;
	private NFInterfaceFillAction interfaceFillAction;
	private final JComboBox<Object> deviceComboBox;
	private final JComboBox<Object> interfaceComboBox;
	private final JideSplitButton interfaceDirectionButton;
	private final JideSplitButton chartTypeButton;
	private final JLabel pollingLabel;
	/**
	 * Chart type last chosen from the menu; null until createChartTypeButton seeds it from the
	 * first menu item's text.
	 */
	private NetFlowChartType chartType;
	private CommandBar commandBar;
	/**
	 * Serial of the device currently shown. The device combo box listener compares against it so
	 * that reselecting the same device does nothing.
	 */
	private DeviceSerial serial;
	private final DeviceSettingsListener deviceSettingsListener;
	private NFPollingLabelAction pollingLabelAction;
	private NFInterfaceLegendPanel legendPanel;
	/**
	 * Refreshes control enablement when the current device's settings change. It is wrapped
	 * through ExecutorProxy with the async and onEdt options before registration and is removed in
	 * dispose.
	 */
	private final SdfConfigListener changeListener = (SdfConfigListener)ExecutorProxy.wrap(new PollingChangeListener()).async().onEdt();
	private JButton fillButton;
	private static final String FILL_CHART_TEXT = "Fill Chart";

	public NFInterfaceGadget(Gadget gadget, ClientServices services, ObjectWrapper<Controllers> controllers) {
		super(gadget, services);

		this.mainSplitPane = new JideSplitPane(1);
		this.deviceComboBox = new JComboBox<Object>();
		this.interfaceComboBox = new JComboBox<Object>();
		this.interfaceDirectionButton = new JideSplitButton();
		this.chartTypeButton = new JideSplitButton();
		this.pollingLabel = new JLabel();
		this.configManager = services.getSdfConfigManager();
		// Registered before any of the early returns below; dispose removes it in every case.
		this.configManager.addSdfConfigListener(this.changeListener);
		this.controllerMediator = (NFControllerMediator)controllers.get(Controllers.NETFLOW_MEDIATOR);

		// Host names come back sorted ignoring case, so index zero below is the same first name
		// the device combo box receives.
		List<String> deviceNames = getDeviceNames();
		this.deviceSettingsListener = new DeviceSettingsListener(this, this.deviceComboBox, this.interfaceComboBox);
		this.configManager.addSdfConfigListener(this.deviceSettingsListener);
		// With no viewable devices only the command bar is built. Its device combo box then holds
		// the "No devices found." item that hasNoDevices checks for, and every selection listener
		// returns on it.
		if (deviceNames.isEmpty()) {
			setLayout(new BorderLayout());

			this.commandBar = createCommandBar();
			add(this.commandBar, "North");

			LOGGER.warn("There are no devices in the system.");
			return;
		}

		this.serial =
		GadgetUtils.getDeviceSerial(services, deviceNames
				.get(0));
		// This return, and the two below, leave before the command bar and charts are added.
		if (this.serial == null) {
			LOGGER.warn("Device does not exist: " + deviceNames
					.get(0));
			return;
		}

		DeviceSettings settings = this.configManager.getDeviceSettings(this.serial);
		if (settings == null) {
			LOGGER.warn(this.serial.getSerialString() + ": Unable to get settings for device.");
			return;
		}
		List<String> interfaces = new ArrayList<String>(settings.getSelectedInterfaceNames());
		if (interfaces.isEmpty()) {
			LOGGER.warn(this.serial.getSerialString() + ": Device has no interfaces.");
			return;
		}

		// Sorting makes the default interface deterministic: for example, selected names eth1 and
		// eth0 give eth0. populateInterfaceComboBox sorts the same way, so its first item matches.
		Collections.sort(interfaces);

		this.interfaceName = interfaces.get(0);
		// The controller must exist before createCommandBar, because the action and polling label
		// create methods skip their work when it is null. This first call disposes nothing, since
		// no controller exists yet.
		createController(this.serial);

		setLayout(new BorderLayout());

		this.commandBar = createCommandBar();
		add(this.commandBar, "North");

		// The direction button's text is seeded with the first direction inside createCommandBar,
		// so it can only be read after the bar is built.
		InterfaceDirection direction =
		InterfaceDirection.getEnumForDisplayName(this.interfaceDirectionButton
				.getText());
		add(createChartsSplitPane(direction), "Center");

		getContentPane().setPreferredSize(new Dimension(775, 335));
		setTitle();

		invalidate();
		validate();
	}

	/**
	 * Puts each action into its initial state and subscribes it to config changes. removeActions
	 * has to run first, or instances replaced in actionMap stay registered with the config
	 * manager.
	 */
	private void initActions() {
		for (NFAction<?> action : this.actionMap.values()) {
			action.initComponentState();
			this.configManager.addSdfConfigListener(action);
		}
	}

	/**
	 * Unregisters every action from the config manager and empties the map, so the create methods
	 * can refill it.
	 */
	private void removeActions() {
		for (NFAction<?> action : this.actionMap.values()) {
			this.configManager.removeSdfConfigListener(action);
		}
		this.actionMap.clear();
	}

	/**
	 * Links the pause, fill chart and chart type actions to the enable action, each only if its
	 * slot is filled. Without an ENABLE entry, as when there is no controller, nothing is linked.
	 */
	private void attachEnableButtonActions() {
		NFAction<?> enableAction = null;
		if (this.actionMap.containsKey(NFBarComponents.ENABLE)) {
			enableAction = this.actionMap.get(NFBarComponents.ENABLE);
		}

		if ((enableAction != null) && (this.actionMap.containsKey(NFBarComponents.PAUSE))) {
			enableAction.attachAction(this.actionMap.get(NFBarComponents.PAUSE));
		}

		if ((enableAction != null) && (this.actionMap.containsKey(NFBarComponents.FILL_CHART))) {
			enableAction.attachAction(this.actionMap.get(NFBarComponents.FILL_CHART));
		}

		if ((enableAction != null) && (this.actionMap.containsKey(NFBarComponents.CHART_TYPE))) {
			enableAction.attachAction(this.actionMap.get(NFBarComponents.CHART_TYPE));
		}
	}

	/**
	 * Lays out the bar left to right: device combo, interface combo, direction button, the View
	 * Flows label with the chart type button, the fill button and the polling label. fillButton
	 * must exist before createFillChartAction runs, because that method styles and wires it.
	 */
	private CommandBar createCommandBar() {
		CommandBar commandBar = new CommandBar();
		commandBar.setFloatable(false);
		commandBar.setPaintBackground(true);

		createPollingAction();
		createPauseAction();
		this.fillButton = new JideButton("Fill Chart");
		createFillChartAction();
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.add(populateDeviceComboBox());
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.addSeparator();
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.add(createInterfaceComboBox());
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.addSeparator();
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.add(createInterfaceDirectionButton());
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.addSeparator();
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.add(createViewFlowsLabel());
		commandBar.add(createChartTypeButton());
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.addSeparator();
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.add(this.fillButton);
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.addSeparator();
		commandBar.add(Box.createHorizontalStrut(4));
		commandBar.add(createPollingLabel());
		commandBar.addExpansion();

		return commandBar;
	}

	/**
	 * Collects host names of the viewable serials and skips any serial the config manager has no
	 * DeviceInfo for. It sorts them ignoring case, so for example beta and Alpha give Alpha, beta.
	 */
	private List<String> getDeviceNames() {
		List<DeviceSerial> serials = new ArrayList<DeviceSerial>();
		serials.addAll(UserDeviceUtils.getViewableDeviceSerials(this.services));

		List<String> deviceNames = new ArrayList<String>();
		for (DeviceSerial serial : serials) {
			DeviceInfo info = this.configManager.getDeviceInfo(serial);
			if (info != null) {
				deviceNames.add(info.getHostName());
			}
		}

		Collections.sort(deviceNames, new Comparator<String>() {
			@Override
			public int compare(String name1, String name2) {
				return name1.compareToIgnoreCase(name2);
			}
		});
		return deviceNames;
	}

	@Override
	public JComboBox populateDeviceComboBox() {
		return createDeviceComboBox(getDeviceNames());
	}

	/**
	 * Fills the device combo box once and attaches its single selection listener at that time. An
	 * empty name list adds the "No devices found." item instead. A later non-empty list first
	 * removes that item, which leaves the box empty, so the names and listener are added then.
	 */
	private JComboBox<Object> createDeviceComboBox(List<String> deviceNames) {
		this.deviceComboBox.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		if (deviceNames.isEmpty()) {
			this.deviceComboBox.addItem("No devices found.");
			this.deviceComboBox.setSelectedIndex(0);
			return this.deviceComboBox;
		}
		if (hasNoDevices()) {
			this.deviceComboBox.removeItemAt(0);
		}
		if (this.deviceComboBox.getItemCount() == 0) {
			for (String device : deviceNames) {
				this.deviceComboBox.addItem(device);
			}

			// On a device change, takes the first sorted selected interface and calls
			// update(true), so the interface list, direction and chart type are reset. Reselecting
			// the current device, an unknown name, missing settings or no interfaces all return
			// without rebuilding. serial is already reassigned when the settings or interface
			// checks return.
			this.deviceComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					if (NFInterfaceGadget.this.hasNoDevices()) {
						NFInterfaceGadget.LOGGER.warn("There are no devices in the system.");
						return;
					}

					String device = NFInterfaceGadget.this.deviceComboBox.getSelectedItem().toString();
					DeviceSerial deviceSerial = GadgetUtils.getDeviceSerial(NFInterfaceGadget.this.services, device);
					if (deviceSerial == null) {
						NFInterfaceGadget.LOGGER.warn("Device does not exist: " + device);
						return;
					}
					if (deviceSerial.equals(NFInterfaceGadget.this.serial)) {
						return;
					}

					NFInterfaceGadget.this.serial = deviceSerial;

					DeviceSettings settings = NFInterfaceGadget.this.configManager.getDeviceSettings(NFInterfaceGadget.this.serial);
					if (settings == null) {
						NFInterfaceGadget.LOGGER.warn("Unable to get settings for device: " + NFInterfaceGadget.this.serial.getSerialString());
						return;
					}
					List<String> interfaces = new ArrayList<String>(settings.getSelectedInterfaceNames());
					if (interfaces.isEmpty()) {
						device = device + " [" + NFInterfaceGadget.this.serial.getSerialString() + "]";
						NFInterfaceGadget.LOGGER.warn("Device has no interfaces: " + device);
						return;
					}

					Collections.sort(interfaces);

					NFInterfaceGadget.this.interfaceName = interfaces.get(0);

					NFInterfaceGadget.this.update(true);
				}
			});
		}

		return this.deviceComboBox;
	}

	/**
	 * Replaces the split pane contents with a fresh chart panel and legend panel. They use the
	 * given chart type and the direction on the button, and the pane's preferred size is then
	 * fixed at 775 by 300.
	 */
	private void executeFillCommand(DeviceSerial serial, NetFlowChartType chartType) {
		InterfaceDirection direction = InterfaceDirection.getEnumForDisplayName(this.interfaceDirectionButton.getText());

		NFFlowInterface flowInterface = null;
		if (direction == InterfaceDirection.INPUT)
			flowInterface = NFFlowInterface.INPUT;
		else {
			flowInterface = NFFlowInterface.OUTPUT;
		}

		this.mainSplitPane.removeAll();
		this.mainSplitPane.add(createChartPanel(direction, chartType));
		this.mainSplitPane.add(createLegendPanel(direction, chartType));
		this.mainSplitPane.setPreferredSize(new Dimension(775, 300));
		if (this.controller != null);
	}

	private JComboBox<Object> createInterfaceComboBox()
	{
		populateInterfaceComboBox();
		return this.interfaceComboBox;
	}

	@Override
	public void populateInterfaceComboBox() {
		String device = this.deviceComboBox.getSelectedItem().toString();
		DeviceSerial serial = GadgetUtils.getDeviceSerial(this.services, device);

		this.interfaceComboBox.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		if (serial == null) {
			this.interfaceComboBox.addItem("No interfaces found.");
			this.interfaceComboBox.setSelectedIndex(0);
			return;
		}

		DeviceSettings settings = this.configManager.getDeviceSettings(serial);
		if ((settings == null) || (settings.getSelectedInterfaceNames().isEmpty())) {
			return;
		}

		List<String> interfaces = new ArrayList<String>(settings.getSelectedInterfaceNames());
		Collections.sort(interfaces);

		// Listeners are removed before the items are cleared and refilled. removeAllItems and
		// addItem change the selection, which fires action events and would otherwise call
		// update(false) in the middle of the rebuild.
		for (ActionListener l : this.interfaceComboBox.getActionListeners()) {
			this.interfaceComboBox.removeActionListener(l);
		}
		this.interfaceComboBox.removeAllItems();
		for (String interfaceName : interfaces)
			this.interfaceComboBox.addItem(interfaceName);

			// One listener is attached after all items are added. It ignores a selection equal to
			// the current interface; otherwise it charts the new one with update(false), keeping
			// the device and its interface list.
			this.interfaceComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					if (NFInterfaceGadget.this.hasNoDevices()) {
						NFInterfaceGadget.LOGGER.warn("There are no devices in the system.");
						return;
					}
					String interfaze = NFInterfaceGadget.this.interfaceComboBox.getSelectedItem().toString();
					if (NFInterfaceGadget.this.interfaceName.equals(interfaze)) {
						return;
					}

					NFInterfaceGadget.this.interfaceName = interfaze;

					NFInterfaceGadget.this.update(false);
				}
			});
	}

	/**
	 * Adds one menu item per InterfaceDirection only on the first call and sets the button text to
	 * the first direction. That text is the record of the chosen direction and is parsed back with
	 * getEnumForDisplayName.
	 */
	private JideSplitButton createInterfaceDirectionButton() {
		if (this.interfaceDirectionButton.getItemCount() == 0) {
			for (final InterfaceDirection direction : InterfaceDirection.values()) {
				this.interfaceDirectionButton.add(new AbstractAction(direction.getDisplayName()) {
					@Override
					public void actionPerformed(ActionEvent event) {
						if (NFInterfaceGadget.this.hasNoDevices()) {
							NFInterfaceGadget.LOGGER.warn("There are no devices in the system.");
							return;
						}

						String directionName = direction.getDisplayName();
						if (NFInterfaceGadget.this.interfaceDirectionButton.getText()
								.equals(directionName)) {
							return;
						}
						NFInterfaceGadget.this.interfaceDirectionButton.setText(directionName);

						NFInterfaceGadget.this.update(false);
					}
				});
			}
			if (this.interfaceDirectionButton.getItemCount() > 0) {
				this.interfaceDirectionButton
				.setText(this.interfaceDirectionButton.getItem(0).getText());
			}
		}

		return this.interfaceDirectionButton;
	}

	/**
	 * True only when the device combo box holds nothing but the item added for an empty device
	 * list. The selection listeners use it to ignore input in that state.
	 */
	private boolean hasNoDevices() {
		return (this.deviceComboBox.getItemCount() == 1) && 
				(this.deviceComboBox.getItemAt(0).equals("No devices found."));
	}

	/**
	 * Looks up the mediator's interface controller for the serial only to reuse the services of
	 * its command factory. It then disposes the current controller and builds a new one with its
	 * own client model. The fill chart listener is rebuilt for the new controller but is only
	 * subscribed in addSubscribers.
	 */
	private void createController(DeviceSerial serial) {
		NFInterfaceController tempController =
				(NFInterfaceController)this.controllerMediator.getController(
						NFControllerType.INTERFACE, serial);
		disposeController();

		this.controller =
				new NFInterfaceController(
						serial,
						new NFClientModel(this.services),
						new NFInterfaceCommandFactory(
								tempController.getCommandFactory().getNfService(), 
								tempController.getCommandFactory().getNfServiceAsync(), 
								tempController.getCommandFactory().getClientStreamSender()));

		this.listener = new NFInterfaceFillChartListener(this.controller);
	}

	/**
	 * Binds the polling label to a new NFPollingLabelAction built from the device's polling type,
	 * interval, monitor-only flag and NetFlow support. Without a controller, info or settings the
	 * label is returned unchanged. The previous label action is unsubscribed first, so only one
	 * action updates the label.
	 */
	private JLabel createPollingLabel() {
		this.pollingLabel.setForeground(Color.BLACK);

		if (this.controller == null) {
			return this.pollingLabel;
		}
		DeviceSerial serial = this.controller.getDeviceSerial();

		boolean monitorOnly = this.configManager.isMonitorOnlyDevice(serial);

		DeviceInfo info = this.configManager.getDeviceInfo(serial);

		DeviceSettings settings = this.configManager.getDeviceSettings(this.controller.getDeviceSerial());

		if ((info == null) || (settings == null)) {
			return this.pollingLabel;
		}

		if (this.pollingLabelAction != null) {
			this.controller.removeSubscriber(this.pollingLabelAction);
		}

		this.pollingLabelAction = new NFPollingLabelAction(this.controller, this.pollingLabel, this.controller.getDeviceSerial(), settings.getNetflowPollingType(), monitorOnly, settings.getPollInterval(), info.isNetflowSupported());

		this.controller.addSubscriber(this.pollingLabelAction);
		this.actionMap.put(NFBarComponents.POLLING_LABEL, this.pollingLabelAction);

		return this.pollingLabel;
	}

	/**
	 * Styles the fill button on every call. With a controller, it replaces the previous fill
	 * action both as a controller subscriber and as the button's listener, so a click runs one
	 * action for the current interface.
	 */
	private void createFillChartAction() {
		this.fillButton.setToolTipText("Retrieve Historical Data");
		this.fillButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_device.png"));
		this.fillButton.setFocusPainted(false);

		if (this.controller == null) {
			return;
		}

		if (this.interfaceFillAction != null) {
			this.controller.removeSubscriber(this.interfaceFillAction);
			this.fillButton.removeActionListener(this.interfaceFillAction);
		}

		this.interfaceFillAction = new NFInterfaceFillAction(this.services.getTimeService(), this.fillButton, this.controller, this.interfaceName);

		this.controller.addSubscriber(this.interfaceFillAction);

		this.fillButton.addActionListener(this.interfaceFillAction);

		this.actionMap.put(NFBarComponents.FILL_CHART, this.interfaceFillAction);
	}

	private JLabel createViewFlowsLabel() {
		JLabel label = new JLabel("View Flows by ");
		label.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 0));
		return label;
	}

	/**
	 * The enable and pause actions get new buttons that are not added to the bar. They are kept
	 * only in actionMap, where attachEnableButtonActions and initActions reach them.
	 */
	private void createPollingAction() {
		if (this.controller == null)
			return;
		NFInterfaceEnablePollingAction action =
				new NFInterfaceEnablePollingAction(this.services, this.controller, this.interfaceName, new JButton());

		this.actionMap.put(NFBarComponents.ENABLE, action);
	}

	private void createPauseAction() {
		if (this.controller == null)
			return;
		NFAction<?> action =
				new NFInterfacePausePollingAction(new JButton(), this.services, this.controller, this.interfaceName);

		this.actionMap.put(NFBarComponents.PAUSE, action);
	}

	/**
	 * Adds one menu item per NetFlowChartType on the first call only. A null chartType is seeded
	 * from the first item's text; otherwise the button shows the current type's name. With a
	 * controller, a plain NFAction wrapping the button fills the CHART_TYPE slot so the enable
	 * action can be linked to it.
	 */
	private JideSplitButton createChartTypeButton() {
		NetFlowChartType[] values = NetFlowChartType.values();
		if (this.chartTypeButton.getItemCount() == 0) {
			for (final NetFlowChartType type : values) {
				this.chartTypeButton.add(new AbstractAction(type.toString()) {
					@Override
					public void actionPerformed(ActionEvent event) {
						if (NFInterfaceGadget.this.hasNoDevices()) {
							NFInterfaceGadget.LOGGER.warn("There are no devices in the system.");
							return;
						}
						if (NFInterfaceGadget.this.chartType.equals(type)) {
							return;
						}

						NFInterfaceGadget.this.chartType = type;
						NFInterfaceGadget.this.chartTypeButton.setText(NFInterfaceGadget.this.chartType.toString());

						NFInterfaceGadget.this.update(false);
					}
				});
			}

		}

		if ((this.chartType == null) && (this.chartTypeButton.getItemCount() > 0)) {
			this.chartTypeButton.setText(this.chartTypeButton.getItem(0).getText());
			this.chartType = NetFlowChartType.getEnumForName(this.chartTypeButton.getText());
		} else if (this.chartType != null) {
			this.chartTypeButton.setText(this.chartType.name());
		}

		if (this.controller != null) {
			this.actionMap.put(NFBarComponents.CHART_TYPE, new NFAction<JideSplitButton>(
					this.chartTypeButton, this.controller.getDeviceSerial()) {
			});
		}
		return this.chartTypeButton;
	}

	/**
	 * Enables the interface, direction, chart type and fill controls only while NetFlow polling is
	 * effectively enabled for the serial, which must not be null. It then refreshes the title so
	 * its disabled suffix matches. The device combo box is not touched, so another device can
	 * still be picked.
	 */
	private void updateComponents(DeviceSerial serial) {
		ValidationUtils.checkNull(serial);
		boolean enabled =
				NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(serial, this.configManager);

		this.interfaceComboBox.setEnabled(enabled);
		this.interfaceDirectionButton.setEnabled(enabled);
		this.chartTypeButton.setEnabled(enabled);
		this.fillButton.setEnabled(enabled);

		setTitle();
	}

	@Override
	public void update(boolean shouldUpdateInterfaceComboBox) {
		String device = this.deviceComboBox.getSelectedItem().toString();
		DeviceSerial serial = GadgetUtils.getDeviceSerial(this.services, device);
		if (serial == null) {
			return;
		}

		createController(serial);
		addSubscribers();

		NetFlowChartType chartType;
		if (shouldUpdateInterfaceComboBox) {
			if (this.interfaceDirectionButton.getItemCount() > 0) {
				this.interfaceDirectionButton.setText(this.interfaceDirectionButton.getItem(0).getText());
			}
			if (this.chartTypeButton.getItemCount() > 0) {
				this.chartType = NetFlowChartType.getEnumForName(this.chartTypeButton.getText());
			}
			updateComponents(this.serial);
		}

		// Picks the chart type: the stored field, else the button text when menu items exist, else
		// Port.
		if ((this.chartType == null) && (this.chartTypeButton.getItemCount() > 0)) {
			chartType = NetFlowChartType.getEnumForName(this.chartTypeButton.getText());
		} else if (this.chartType != null) {
			chartType = this.chartType;
		} else {
			chartType = NetFlowChartType.Port;
		}

		removeActions();
		if (shouldUpdateInterfaceComboBox) {
			populateInterfaceComboBox();
		}
		createPollingAction();
		createPauseAction();
		createFillChartAction();
		createPollingLabel();

		InterfaceDirection direction = null;
		String dir = "";
		// When the button reports no selected objects, the first direction item's text is used;
		// otherwise the string of the first selected object is used.
		if (this.interfaceDirectionButton.getSelectedObjects() == null)
			dir = this.interfaceDirectionButton.getItem(0).getText();
		else {
			dir = this.interfaceDirectionButton.getSelectedObjects()[0]
					.toString();
		}
		direction = InterfaceDirection.getEnumForDisplayName(dir);
		// mainSplitPane is the same instance each time, so this re-adds it at Center with new
		// children rather than stacking panes.
		add(createChartsSplitPane(direction), "Center");
		attachEnableButtonActions();
		initActions();

		// The aggregation type derived from the chart type is sent with executeSync only when it
		// differs from the interface state. So switching between two chart types that map to the
		// same aggregation type sends no request.
		NFInterfaceStateBean bean = this.controller.getInterfaceState(this.interfaceName);
		AggregatorBitRateAggregationType type = NFViewUtils.getAggregateType(chartType);

		if (!bean.getAggregateType().equals(type)) {
			bean.setAggregateType(type);

			NFRequest request = new NFInterfaceUpdateStateRequest(this, NFCommands.INTERFACE_UPDATE_STATE, this.interfaceName, bean);

			this.controller.executeSync(request);
		}

		// Only with polling enabled is the chart pane rebuilt again, this time with the resolved
		// chart type, which can differ from the button text that createChartsSplitPane read.
		if (NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(this.serial, this.configManager)) {
			executeFillCommand(serial, chartType);
		}
		setTitle();

		invalidate();
		validate();
	}

	/**
	 * Refills the shared split pane with the chart and the legend, using the chart type parsed
	 * from the button text, and makes the whole component tree non-opaque.
	 */
	private JideSplitPane createChartsSplitPane(InterfaceDirection direction) {
		NetFlowChartType chartType = NetFlowChartType.getEnumForName(this.chartTypeButton.getText());

		this.mainSplitPane.removeAll();
		this.mainSplitPane.add(createChartPanel(direction, chartType));
		this.mainSplitPane.add(createLegendPanel(direction, chartType));

		JideSwingUtilities.setOpaqueRecursively(this.mainSplitPane, false);
		return this.mainSplitPane;
	}

	/**
	 * Wraps a new chart for the current controller and interface under a white banner. For
	 * example, interface eth0 gives a title of eth0, then the direction's display name, then
	 * Traffic.
	 */
	private JPanel createChartPanel(InterfaceDirection direction, NetFlowChartType chartType) {
		NFInterfaceChart chart = new NFInterfaceChart(this.services, this.controller, this.interfaceName, chartType, direction);
		BannerPanel banner = new BannerPanel(this.interfaceName + " " + direction.getDisplayName() + " Traffic", "");
		banner.setBackground(Color.WHITE);

		banner.setTitleIconLocation(10);
		banner.setPreferredSize(new Dimension(150, 25));
		banner.setMinimumSize(new Dimension(150, 25));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(banner, "North");
		panel.add(chart.getChart(), "Center");
		return panel;
	}

	/**
	 * Disposes the previous legend panel before creating the next one, since each rebuild makes a
	 * new legend for the current controller. A white filler 25 pixels high, the same height as the
	 * chart banner, sits above the legend so it starts level with the chart.
	 */
	private JPanel createLegendPanel(InterfaceDirection direction, NetFlowChartType chartType) {
		JPanel filler = new JPanel();
		filler.setBackground(Color.WHITE);
		filler.setPreferredSize(new Dimension(60, 25));
		filler.setMinimumSize(new Dimension(60, 25));
		String deviceName = this.deviceComboBox.getSelectedItem().toString();
		if (this.legendPanel != null) {
			this.legendPanel.dispose();
		}
		this.legendPanel = new NFInterfaceLegendPanel(this.controller, deviceName, this.interfaceName, direction, this.services, chartType);
		this.legendPanel.getPanel().setPreferredSize(new Dimension(100, this.legendPanel.getPanel().getPreferredSize().height));

		this.legendPanel.getPanel().setBackground(Color.WHITE);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(filler, "North");
		panel.add(this.legendPanel.getPanel(), "Center");
		return panel;
	}

	@Override
	public void update(ModelEvent event) {
		setUpdateMessage();
	}

	@Override
	public PropNode export(PropNode parentNode, int childNodeId) {
		PropNode childNode = super.export(parentNode, childNodeId);
		childNode.putString("gadgetName", "InterfaceTrafficGadget");

		if (this.deviceComboBox.getItemCount() > 0) {
			childNode.putString("deviceName", this.deviceComboBox.getSelectedItem().toString());
		}

		if (this.interfaceComboBox.getItemCount() > 0) {
			childNode.putString("interfaceName", this.interfaceComboBox.getSelectedItem().toString());
		}

		if (this.interfaceDirectionButton.getItemCount() > 0) {
			childNode.putString("direction", this.interfaceDirectionButton.getText());
		}

		if (this.chartTypeButton.getItemCount() > 0) {
			childNode.putString("chartType", this.chartTypeButton.getText());
		}
		return childNode;
	}

	@Override
	public String getGadgetName() {
		return "InterfaceTrafficGadget";
	}

	/**
	 * Subscribes the fill chart listener, a new status bar proxy and this gadget to the
	 * controller. It does nothing without a controller, an interface name or device info.
	 */
	public void addSubscribers() {
		if (this.controller == null) {
			return;
		}

		DeviceInfo deviceInfo = this.services.getSdfConfigManager().getDeviceInfo(
				this.controller.getDeviceSerial());
		if ((this.interfaceName == null) || (deviceInfo == null)) {
			return;
		}

		this.controller.addSubscriber(this.listener);
		this.statusBarProxy = new NFInterfacePanelStatusBarProxy(this.services, this.controller.getDeviceSerial(), this.interfaceName);
		this.controller.addSubscriber(this.statusBarProxy);
		this.controller.addSubscriber(this);
	}

	@Override
	public void dispose() {
		removeActions();
		disposeController();
		this.configManager.removeSdfConfigListener(this.deviceSettingsListener);
		this.configManager.removeSdfConfigListener(this.changeListener);
		if (this.legendPanel != null) {
			this.legendPanel.dispose();
			this.legendPanel = null;
		}
		this.commandBar = null;
		removeAll();
	}

	/**
	 * Cancels the controller's commands, removes every subscriber this gadget added, resets the
	 * fill button text and drops the controller; with no controller it does nothing. It uses
	 * fillButton, so it must only run with a controller after createCommandBar has built that
	 * button.
	 */
	private void disposeController()
	{
		if (this.controller != null) {
			this.controller.cancelAllCommands();
			this.controller.removeSubscriber(this.listener);
			this.listener = null;
			if (this.statusBarProxy != null) {
				this.controller.removeSubscriber(this.statusBarProxy);
			}

			this.controller.removeSubscriber(this.interfaceFillAction);
			this.fillButton.removeActionListener(this.interfaceFillAction);
			this.fillButton.setText("Fill Chart");

			this.interfaceFillAction = null;

			this.controller.removeSubscriber(this.pollingLabelAction);
			this.pollingLabelAction = null;
			this.controller.removeSubscriber(this);

			this.controller = null;
		}
	}

	@Override
	public void setTitle() {
		String title = this.deviceComboBox.getSelectedItem().toString() + " - ";
		title = title + this.interfaceComboBox.getSelectedItem().toString();
		title = title + " (" + this.interfaceDirectionButton.getText() + ") - ";
		title = title + this.chartTypeButton.getText();
		String msg = " (Polling is disabled)";
		if (!NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(this.serial, this.configManager)) {
			title = title + msg;
		}
		setTitle(title);
	}

	@Override
	public void startPolling() {
		if (this.serial == null) {
			return;
		}

		addSubscribers();
		attachEnableButtonActions();
		initActions();
		updateComponents(this.serial);

		NetFlowChartType chartType = NetFlowChartType.getEnumForName(this.chartTypeButton.getText());

		if (NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(this.serial, this.configManager))
			executeFillCommand(this.serial, chartType);
	}

	@Override
	public void setSettings(String deviceName, String interfaceName, String direction, String chartType) {
		for (int index = 0; index < this.deviceComboBox.getItemCount(); index++) {
			if (this.deviceComboBox.getItemAt(index).equals(deviceName)) {
				this.deviceComboBox.setSelectedIndex(index);
				break;
			}
		}
		if (this.serial == null) {
			return;
		}

		if (NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(this.serial, this.configManager)) {
			for (int index = 0; index < this.interfaceComboBox.getItemCount(); index++) {
				if (this.interfaceComboBox.getItemAt(index).equals(interfaceName)) {
					this.interfaceComboBox.setSelectedIndex(index);
					break;
				}
			}

			selectItem(this.interfaceDirectionButton, direction);
			selectItem(this.chartTypeButton, chartType);
		}
	}

	/**
	 * Reacts only to DEVICE_SETTINGS_CHANGED events for the serial currently shown. It re-runs
	 * updateComponents so the controls and the title follow polling changes.
	 */
	private class PollingChangeListener extends SdfConfigAdapter
	{
		private PollingChangeListener()
		{
		}

		@Override
		public void deviceConfigEvent(DeviceConfigEvent event)
		{
			if (event.getType() != DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED) {
				return;
			}

			if (event.getSerial().equals(NFInterfaceGadget.this.serial))
				NFInterfaceGadget.this.updateComponents(NFInterfaceGadget.this.serial);
		}
	}
}

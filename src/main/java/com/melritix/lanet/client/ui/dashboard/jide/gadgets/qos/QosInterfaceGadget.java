/*
 * A dashboard gadget that charts QoS bandwidth for one device interface in one direction, picked
 * from a toolbar with a device combo box, a device filter button, an interface combo box and an
 * Inbound/Outbound split button. The fields serial, interfaceName and chartType hold the current
 * choice. The combo and direction handlers update those fields and push them into a single
 * QosInterfaceBandwidthChartPanel, which is built on first need and registered with the QoS chart
 * data controller. populateDeviceComboBox must run before populateInterfaceComboBox, because the
 * interface list is read from the settings of the selected device. Config listeners added in the
 * constructor stay until dispose removes them, and startPolling and dispose attach and detach the
 * data streams and the gadget's own data listener.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.jidesoft.action.CommandBar;
import com.jidesoft.dashboard.Gadget;
import com.jidesoft.swing.JideSplitButton;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.QosChartDataControllerImpl;
import com.melritix.lanet.client.ui.dashboard.jide.MainDashboard;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.DeviceSettingsListener;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.InterfaceGadget;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.dashboard.DashboardConstants;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.listener.DataListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosInterfaceGadget extends CollapsiblePaneGadget implements DataListener<QosChartDataEvent>, InterfaceGadget {
  private static final Logger LOGGER = LogManager.getLogger();
  private final SdfConfigManager configManager;
  private final QosChartDataControllerImpl qosChartDataController;
  /**
   * Built lazily: it stays null until a device exists at construction or a device, interface or
   * direction handler first needs it, and every use outside creation either checks for null or
   * creates it first.
   */
  private QosInterfaceBandwidthChartPanel qosDestinationInterfaceChartPanel;
  private final CommandBar commandBar = new CommandBar();
  /**
   * The wrapped instance is what gets registered and later removed, so the same reference must be
   * kept for both calls.
   */
  private final SdfConfigListener pollingIntervalChangeListener = ExecutorProxy.wrap(new PollingIntervalChangeListener()).async().onEdt();
  private final JComboBox<String> deviceComboBox = new JComboBox<>();
  private final JComboBox<String> interfaceComboBox = new JComboBox<>();
  private final JideSplitButton directionButton = new JideSplitButton();
  /**
   * Starts as OUT_INTERFACE, and the direction actions compare against it to ignore a reselection
   * of the active direction.
   */
  private QosChartType chartType;
  /**
   * Stays null when no viewable device has a DeviceInfo, and that null is what keeps the
   * constructor from building the chart panel and setting the title.
   */
  private DeviceSerial serial;
  /**
   * Set to the first sorted interface whenever the interface list is rebuilt with real entries,
   * and left unchanged when only the placeholder is shown.
   */
  private String interfaceName;
  private JButton openFilterDialogButton = new JButton("...");
  private final DeviceSettingsListener deviceSettingsListener;
  private final MainDashboard parent;

  /**
   * The order of the add calls sets the toolbar order from left to right, and the interface box is
   * filled after the device box because it reads the device selection.
   */
  public QosInterfaceGadget(Gadget gadget, ClientServices services, MainDashboard parent) {
    super(gadget, services);
    this.configManager = services.getSdfConfigManager();
    this.qosChartDataController = services.getQosChartDataController();
    this.parent = parent;
    populateDeviceComboBox();

    commandBar.add(Box.createHorizontalStrut(4));
    commandBar.add(deviceComboBox);

    configureOpenFilterDialogButton();
    commandBar.add(openFilterDialogButton);

    commandBar.add(Box.createHorizontalStrut(4));
    commandBar.addSeparator();
    commandBar.add(Box.createHorizontalStrut(4));

    populateInterfaceComboBox();
    commandBar.add(interfaceComboBox);

    commandBar.add(Box.createHorizontalStrut(4));
    commandBar.addSeparator();
    commandBar.add(Box.createHorizontalStrut(4));

    populateDirectionMenu();
    commandBar.add(directionButton);
    getContentPane().setLayout(new BorderLayout());
        
    chartType = QosChartType.OUT_INTERFACE;    
    
    // The panel is built with chartType and interfaceName, so it must come after both are set;
    // with no device, a later selection creates it instead.
    if (serial != null) {
      createDestinationInterfaceChartPanel();
    }
    
    this.deviceSettingsListener = new DeviceSettingsListener(this, deviceComboBox, interfaceComboBox);
    configManager.addSdfConfigListener(deviceSettingsListener);
    configManager.addSdfConfigListener(pollingIntervalChangeListener);
    getContentPane().add(commandBar, BorderLayout.NORTH);
    getContentPane().setPreferredSize(new Dimension(775,335));
    // Guarded like the chart panel, so the title is set only when a device was found.
    if(serial != null) {
      setTitle();
    }
  }

  /**
   * The '...' button opens FilterDeviceDialog over the dashboard frame, passing the devices
   * currently listed in the device combo box and the combo box itself.
   */
  private void configureOpenFilterDialogButton() {
    openFilterDialogButton.setOpaque(false);
    openFilterDialogButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        List<HistoricalDeviceInfo2> devices = FilterDeviceDialog.extractDevicesFromComboBox(deviceComboBox, services);
        FilterDeviceDialog.showDialog(parent.getDashboardFrame(), true, devices, deviceComboBox, null, services);
      }

    });
  }

  /**
   * Builds the panel for the current serial, interfaceName and chartType, so callers must set
   * those first. It registers the panel with the chart data controller (dispose removes it), sets
   * its times and places it in the centre. The table starts on the outbound view, and the inbound
   * action reloads it right after creation.
   */
  private void createDestinationInterfaceChartPanel() {
    qosDestinationInterfaceChartPanel = new QosInterfaceBandwidthChartPanel(services, chartType, "", "", "Avg Kbps", "", serial, interfaceName);
    qosDestinationInterfaceChartPanel.updateTableModel(serial, DashboardConstants.OUTBOUND);
    qosChartDataController.addListener(qosDestinationInterfaceChartPanel);
    qosDestinationInterfaceChartPanel.setTimes();
    qosDestinationInterfaceChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
    qosDestinationInterfaceChartPanel.setBackground(Color.WHITE);
    // The split pane's first component gets 75% of any extra space when resized.
    qosDestinationInterfaceChartPanel.getSplitPane().setResizeWeight(0.75);

    getContentPane().add(qosDestinationInterfaceChartPanel, BorderLayout.CENTER);
  }

  /**
   * Both direction items take the same steps: set the button text and chartType, create the panel
   * if needed, switch its chart type and dataset map, redraw, reload the table for that direction
   * and retitle. The trailing lines make Outbound the initial choice.
   */
  private void populateDirectionMenu() {
    directionButton.add(new AbstractAction(DashboardConstants.INBOUND) {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Do nothing if there are no devices or this menu item was already selected
        if (hasNoDevices() || chartType.equals(QosChartType.IN_INTERFACE)) {
          return;
        }

        directionButton.setText(DashboardConstants.INBOUND);
        chartType = QosChartType.IN_INTERFACE;
        // Reached when no device existed at construction, and the panel is then built with
        // IN_INTERFACE already set.
        if (qosDestinationInterfaceChartPanel == null) {
          createDestinationInterfaceChartPanel();
        }
        qosDestinationInterfaceChartPanel.setChartType(chartType);
        qosDestinationInterfaceChartPanel.setInboundDatasetMap();
        qosDestinationInterfaceChartPanel.updateChartPanel();
        qosDestinationInterfaceChartPanel.updateTableModel(serial, DashboardConstants.INBOUND);
        // The title includes the button text that was just changed.
        setTitle();
      }
    });

    directionButton.add(new AbstractAction(DashboardConstants.OUTBOUND) {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Do nothing if there are no devices or this menu item was already selected
        if (hasNoDevices() || chartType.equals(QosChartType.OUT_INTERFACE)) {
          return;
        }

        directionButton.setText(DashboardConstants.OUTBOUND);
        chartType = QosChartType.OUT_INTERFACE;
        if (qosDestinationInterfaceChartPanel == null) {
          createDestinationInterfaceChartPanel();
        }
        qosDestinationInterfaceChartPanel.setChartType(chartType);
        qosDestinationInterfaceChartPanel.setOutboundDatasetMap();
        qosDestinationInterfaceChartPanel.updateChartPanel();
        qosDestinationInterfaceChartPanel.updateTableModel(serial, DashboardConstants.OUTBOUND);
        setTitle();
      }
    });

    chartType = QosChartType.OUT_INTERFACE;
    directionButton.setText(DashboardConstants.OUTBOUND);
  }

  /**
   * True only while the combo box holds just the placeholder that populateDeviceComboBox adds.
   */
  private boolean hasNoDevices() {
    return deviceComboBox.getItemCount() == 1 && deviceComboBox.getItemAt(0).equals("No devices found.");
  }

  /**
   * Joins the device, interface and direction, so selections r1 and eth0 give "r1 - eth0 (" +
   * button text + ") " with a trailing space. Both combo boxes must have a selected item.
   */
  @Override
  public void setTitle() {
    String title = deviceComboBox.getSelectedItem().toString() + " - ";
    title += interfaceComboBox.getSelectedItem().toString();
    title += " (" + directionButton.getText() + ") ";
    setTitle(title);
  }

  /**
   * With no device names it adds the placeholder and leaves serial unchanged. Otherwise it sets
   * serial, drops the placeholder if present, and only fills the box and attaches its handler when
   * the box is empty, so a second call on a filled box adds no duplicates and no second handler.
   */
  @Override
  public JComboBox<String> populateDeviceComboBox() {
    List<String> deviceNames = getDeviceNames();

    if (deviceNames.isEmpty()) {
      deviceComboBox.addItem("No devices found.");
      deviceComboBox.setSelectedIndex(0);
      return deviceComboBox;
    }

    // Default setting
    serial = GadgetUtils.getDeviceSerial(services, deviceNames.get(0));
    if (hasNoDevices()) {
      deviceComboBox.removeItemAt(0);
    }
    if (deviceComboBox.getItemCount() == 0) {
      for (ActionListener l : deviceComboBox.getActionListeners())
        deviceComboBox.addActionListener(l);
      deviceComboBox.removeAllItems();
      for (final String device : deviceNames) {
        deviceComboBox.addItem(device);
      }

      deviceComboBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {

          // Do nothing if no devices were found
          if (hasNoDevices()) {
            LOGGER.warn("There are no devices in the system.");
            return;
          }

          // Get device to switch to
          String previousInterface = interfaceName;
          populateInterfaceComboBox();
          String device = deviceComboBox.getSelectedItem().toString();
          DeviceSerial deviceSerial = GadgetUtils.getDeviceSerial(services, device);
          if (deviceSerial == null) {
            LOGGER.warn("Device does not exist: " + device);
            return;
          }

          // Do nothing if we're already on given device and interface
          if (deviceSerial.equals(serial) && qosDestinationInterfaceChartPanel != null
              && Objects.equals(previousInterface, interfaceName)) {
            return;
          }

          // Load QosChartPanels if not loaded
          if (qosDestinationInterfaceChartPanel == null) {
            createDestinationInterfaceChartPanel();
          }

          // Update device in panels
          serial = deviceSerial;
          qosDestinationInterfaceChartPanel.setDeviceSerial(serial);
          qosDestinationInterfaceChartPanel.setInterfaceName(interfaceName);
          qosDestinationInterfaceChartPanel.createDataStreams();
          qosDestinationInterfaceChartPanel.updateChartPanel();
          setTitle();
        }
      });
      deviceComboBox.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
    }

    return deviceComboBox;
  }

  /**
   * Collects the host names of viewable devices that have a DeviceInfo, skipping the rest, and
   * sorts them ignoring case, so beta, Alpha, gamma become Alpha, beta, gamma; equal names are
   * both kept.
   */
  private List<String> getDeviceNames() {
    List<DeviceSerial> serials = new ArrayList<DeviceSerial>();
    serials.addAll(UserDeviceUtils.getViewableDeviceSerials(services));

    List<String> deviceNames = new ArrayList<String>();
    for (DeviceSerial serial : serials) {
      DeviceInfo info = configManager.getDeviceInfo(serial);
      if (info != null) {
        deviceNames.add(info.getHostName());
      }
    }
    Collections.sort(deviceNames, new Comparator<String>() {
      @Override
      public int compare(final String name1, final String name2) {
        return name1.compareToIgnoreCase(name2);
      }
    });

    return deviceNames;
  }

  /**
   * Rebuilds the interface list for the device selected in the device box. Each failure path
   * (unknown device, missing settings, no selected interfaces) leaves only the "No interfaces
   * found." placeholder, attaches no handler and leaves interfaceName unchanged.
   */
  @Override
  public void populateInterfaceComboBox() {

    // Clear previous interfaces and placeholders
    for (ActionListener l : interfaceComboBox.getActionListeners())
      interfaceComboBox.removeActionListener(l);
    // Handlers are removed first because JComboBox fires an action event when removing or adding
    // items changes the selection, which would run the old handler in the middle of the rebuild.
    interfaceComboBox.removeAllItems();

    // Get device to switch to
    DeviceSerial serial = GadgetUtils.getDeviceSerial(services, deviceComboBox.getSelectedItem().toString());
    if (serial == null) {
      interfaceComboBox.addItem("No interfaces found.");
      interfaceComboBox.setSelectedIndex(0);
      return;
    }

    // Log warning if deviceSettings were not loaded
    DeviceSettings settings = configManager.getDeviceSettings(serial);
    if (settings == null) {
      LOGGER.warn("Unable to load settings for device: " + serial);
      interfaceComboBox.addItem("No interfaces found.");
      interfaceComboBox.setSelectedIndex(0);
      return;
    }

    // Populate interfaceComboBox with device interfaces
    if (settings.getSelectedInterfaceNames().isEmpty()) {
      String device = deviceComboBox.getSelectedItem().toString() + " [" + serial.getSerialString() + "]";
      LOGGER.warn("Device has no interfaces: " + device);
      interfaceComboBox.addItem("No interfaces found.");
      interfaceComboBox.setSelectedIndex(0);
      return;
    }

    // Sort interface to be alphabetical
    List<String> interfaces = new ArrayList<String>(settings.getSelectedInterfaceNames());
    // Uses natural String order, which is case-sensitive, unlike the case-insensitive device list.
    Collections.sort(interfaces);

    for (String interfaceName : interfaces) {
      interfaceComboBox.addItem(interfaceName);
    }
    // Attached after the items are added, so filling the box does not trigger it.
    interfaceComboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {

        // Do nothing if no devices were found
        if (hasNoDevices()) {
          LOGGER.warn("There are no devices in the system.");
          return;
        }

        // Get interface to switch to
        final String interfaze = interfaceComboBox.getSelectedItem().toString();

        // Do nothing if we're already on given interface
        if (interfaze.equals(interfaceName)) {
          return;
        }

        interfaceName = interfaze;

        // Load QosChartPanels if not   loaded
        if (qosDestinationInterfaceChartPanel == null) {
          createDestinationInterfaceChartPanel();
        }

        // Update interface in panels
        qosDestinationInterfaceChartPanel.setInterfaceName(interfaceName);
        qosDestinationInterfaceChartPanel.createDataStreams();
        qosDestinationInterfaceChartPanel.updateChartPanel();
        setTitle();
      }
    });
    // Keeps the field in step with the first item, which the box selected on its first addItem,
    // without going through the handler.
    interfaceName = interfaceComboBox.getItemAt(0).toString();
    interfaceComboBox.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
  }

  @Override
  public void update(boolean shouldUpdateInterfaceComboBox) {

  }

  // Keeps the chart panel's polling intervals in sync with device settings changes
  public class PollingIntervalChangeListener extends SdfConfigAdapter {

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
      if (qosDestinationInterfaceChartPanel == null) {
        return;
      }
      DeviceSettings newSettings = event.getDeviceSettings();
      if (newSettings != null) {
        long interval = newSettings.getPollInterval() * 30l;
        qosDestinationInterfaceChartPanel.getIntervalsMap().put(event.getSerial(), Long.valueOf(interval));
        qosDestinationInterfaceChartPanel.setTimes();
        qosDestinationInterfaceChartPanel.updateChartPanel();
      }
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
      if (qosDestinationInterfaceChartPanel == null) {
        return;
      }
      // update the qos bandwidth chart panel interval, if settings have changed
      if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED) {
        boolean updated = false;
        for (DeviceConfigEvent deviceEvent : event.getSingleDeviceConfigEvents()) {
          long interval = deviceEvent.getDeviceSettings().getPollInterval() * 30l;
          Long previousInterval = qosDestinationInterfaceChartPanel.getIntervalsMap().put(deviceEvent.getSerial(), Long.valueOf(interval));
          // The long is boxed, so this compares values, and a null previous value (a serial not
          // stored before) counts as a change.
          if (!Objects.equals(previousInterval, interval)) {
            updated = true;
          }
        }
        if (updated) {
          qosDestinationInterfaceChartPanel.setTimes();
          qosDestinationInterfaceChartPanel.updateChartPanel();
        }
      }
    }
  }
  
  @Override
  public void dispose() {
    configManager.removeSdfConfigListener(deviceSettingsListener);
    configManager.removeSdfConfigListener(pollingIntervalChangeListener);
    if (qosDestinationInterfaceChartPanel != null) {
      qosDestinationInterfaceChartPanel.removeDataStreams();
      qosChartDataController.removeListener(qosDestinationInterfaceChartPanel);
    }

    qosChartDataController.removeListener(this);
  }

  @Override
  public void startPolling() {    
    if (qosDestinationInterfaceChartPanel != null) {
      qosDestinationInterfaceChartPanel.addDataStreams();
    }

    qosChartDataController.addListener(this);
  }

  @Override
  public PropNode export(PropNode parentNode, int childNodeId) {
    PropNode gadgetNode = super.export(parentNode, childNodeId);
    gadgetNode.putString("gadgetName", "QosInterfaceGadget");
    if (deviceComboBox.getItemCount() > 0) {
      gadgetNode.putString("deviceName", deviceComboBox.getSelectedItem().toString());
    }
    if (interfaceComboBox.getItemCount() > 0) {
      gadgetNode.putString("interfaceName", interfaceComboBox.getSelectedItem().toString());
    }
    gadgetNode.putString("direction", directionButton.getText());
    return gadgetNode;
  }

  @Override
  public String getGadgetName() {
    return "QosInterfaceGadget";
  }

  @Override
  public void setSettings(String deviceName, String interfaceName, String direction, String chartType) {
    for (int index = 0; index < deviceComboBox.getItemCount(); index++) {
      if (deviceComboBox.getItemAt(index).equals(deviceName)) {
        deviceComboBox.setSelectedIndex(index);
        break;
      }
    }

    for (int index = 0; index < interfaceComboBox.getItemCount(); index++) {
      if (interfaceComboBox.getItemAt(index).equals(interfaceName)) {
        interfaceComboBox.setSelectedIndex(index);
        break;
      }
    }

    // Map "Inbound"/"Outbound" to the interface direction display names
    if ("Inbound".equals(direction)) {
      selectItem(directionButton, InterfaceDirection.INPUT.getDisplayName());
    } else if ("Outbound".equals(direction)) {
      selectItem(directionButton, InterfaceDirection.OUTPUT.getDisplayName());
    } else {
      selectItem(directionButton, direction);
    }
  }

  @Override
  public void dataFired(QosChartDataEvent event) {
    setUpdateMessage();
  }
}

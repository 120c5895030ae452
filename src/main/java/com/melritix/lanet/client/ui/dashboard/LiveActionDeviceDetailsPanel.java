/*
 * Shows one device's CPU and memory history as two bar charts, plus a memory summary label,
 * read-only detail fields and site and string tag panels. setDevice stores the serial, clears the
 * charts, fills the fields from the config manager and registers a listener and a data stream with
 * the device data controller. Each CPU/memory event for the stored serial rebuilds both charts,
 * colouring bars green below their threshold and red at or above it. Thresholds start at
 * Integer.MAX_VALUE, are loaded from the static high CPU/memory trigger configs off the UI thread,
 * and are replaced whenever a trigger config event arrives. setActive and close start or stop the
 * stream, and a device refresh from the monitor model reloads the fields.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPAlertsManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientSettings;
import com.melritix.lanet.client.core.service.DeviceDataControllerImpl;
import com.melritix.lanet.client.monitormodel.AbstractDeviceRefreshListener;
import com.melritix.lanet.client.ui.tagging.SiteTagPanel;
import com.melritix.lanet.client.ui.tagging.StringTagPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.TriggerConfigEvent;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.DeviceCpuMemDataEvent;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Device details panel for the Dashboard
 */
public class LiveActionDeviceDetailsPanel extends JPanel {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Device whose data is shown; null until setDevice and again after close, and while it is null
   * setActive(true) only stops the stream.
   */
  private DeviceSerial deviceSerial;

  private static final String CPU = "CPU";
  private static final String MEMORY = "Memory";

  /**
   * Used while a trigger is disabled or not yet loaded; any Y below this value compares as lower,
   * so every bar is drawn green.
   */
  private static final int MAX_THRESHOLD = Integer.MAX_VALUE;

  private DeviceBarChart cpuChart;
  private DeviceBarChart memChart;

  private MemoryUsageLabel memoryUsageLabel;
  private JTextArea deviceNameArea;
  private JTextArea descriptionArea;
  private JTextArea locationArea;

  private JTextField deviceModelField;
  private JTextField iosVersionField;
  private JTextField managementIPField;
  private JTextField deviceSerialField;

  private final HierarchyMonitorModel monitorModel;
  private final SdfConfigManager configManager;
  private final DeviceDataControllerImpl deviceDataController;

  /**
   * Set together by registerService and cleared together by removeService; a non-null listener
   * means a stream was started for dataRequest.
   */
  private DeviceDataListener deviceDataListener = null;
  private DataRequestImpl dataRequest;

  private final ClientSettings clientSettings;
  private final CSPAlertsManager alertsManager;
  private TriggerConfigListenerImpl triggerConfigListener;
  /**
   * Compared with each bar's Y value when bars are coloured; MAX_THRESHOLD while the matching
   * trigger is off.
   */
  private int cpuUsageThreshold;
  private int memoryUsageThreshold;
  private SiteTagPanel siteTagPanel;
  private StringTagPanel stringTagPanel;
  private CollapsiblePane detailsPane;

  public LiveActionDeviceDetailsPanel(final SdfConfigManager configManager,
                                      final HierarchyMonitorModel monitorModel,
                                      final ClientServices services) {
    ValidationUtils.checkNull(monitorModel, "monitor model is null");
    ValidationUtils.checkNull(configManager, "config manager is null");
    this.configManager = configManager;
    this.monitorModel = monitorModel;
    this.deviceDataController = services.getDeviceDataController();
    this.clientSettings = services.getClientSettings();
    this.alertsManager = services.getAlertsManager();

    setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));
    cpuChart = new DeviceBarChart(CPU, services.getClientPreferences());
    memChart = new DeviceBarChart(MEMORY, services.getClientPreferences());

    memoryUsageLabel = new MemoryUsageLabel();
    memoryUsageLabel.setText(" ");
    memoryUsageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    memoryUsageLabel.setVerticalAlignment(SwingConstants.TOP);
    detailsPane = createPropertiesPanel();

    // Components stack top to bottom in add order: charts, details, site tags, string tags; only
    // the string tag panel is FLEXIBLE and takes the spare height.
    add(createChartsPane(), JideBoxLayout.FIX);
    add(detailsPane, JideBoxLayout.FIX);

    siteTagPanel = new SiteTagPanel(services);
    add(siteTagPanel, JideBoxLayout.FIX);
    stringTagPanel = new StringTagPanel(services);
    add(stringTagPanel, JideBoxLayout.FLEXIBLE);

    //Listen for device refreshes and CPU/memory threshold changes
    this.monitorModel.addMonitorModelListener(new MonitorListener(this.monitorModel));
    triggerConfigListener = new TriggerConfigListenerImpl();

    alertsManager.addTriggerConfigListener(triggerConfigListener);

    // Start high so bars drawn before the trigger configs load are all green.
    cpuUsageThreshold = MAX_THRESHOLD;
    memoryUsageThreshold = MAX_THRESHOLD;
    // The trigger configs are fetched on the shared executor, and the fields are written through
    // invokeLater on the Swing thread; a disabled config leaves its threshold at MAX_THRESHOLD, a
    // non-Integer threshold on an enabled one throws there, and existing bars are only recoloured
    // at the next data event.
    ThreadManagement.getSharedExecutorService().execute(new Runnable() {
      @Override
      public void run() {
        final TriggerConfig highCpuConfig = alertsManager.getStaticTriggerConfig(Triggers.QOS_HIGH_CPU.getId());
        final TriggerConfig highMemConfig = alertsManager.getStaticTriggerConfig(Triggers.QOS_HIGH_MEMORY.getId());
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            if (highCpuConfig.isEnabled()) {
              if (!(highCpuConfig.getThresholdValue() instanceof Integer)) {
                throw new RuntimeException("Expected an Integer for the CPU usage threshold value.");
              }
              cpuUsageThreshold = (Integer) highCpuConfig.getThresholdValue();
            }
            if (highMemConfig.isEnabled()) {
              if (!(highMemConfig.getThresholdValue() instanceof Integer)) {
                throw new RuntimeException("Expected an Integer for the memory usage threshold value.");
              }
              memoryUsageThreshold = (Integer) highMemConfig.getThresholdValue();
            }
          }
        });
      }
    });
  }

  /**
   * Creates a properties panel
   *
   * @return The properties panel
   */
  private CollapsiblePane createPropertiesPanel() {
    CollapsiblePane cp = new CollapsiblePane("Device Details");

    cp.setForeground(java.awt.Color.black);

    JLabel nameLabel = createJLabel("Device name");
    JLabel ipLabel = createJLabel("IP address");
    JLabel serialLabel = createJLabel("Serial number");
    JLabel descriptionLabel = createJLabel("Description");
    JLabel modelLabel = createJLabel("Model");
    JLabel iosLabel = createJLabel("OS version");
    JLabel locationLabel = createJLabel("Location");

    // The name strings become each component's initial text and stay visible until
    // loadDeviceDetails blanks them.
    deviceNameArea = createTextArea("deviceNameArea", 2);
    deviceSerialField = createTextField("deviceSerialField");
    managementIPField = createTextField("managementIPField");
    descriptionArea = createTextArea("descriptionArea", 5);
    deviceModelField = createTextField("deviceModelField");
    iosVersionField = createTextField("iosVersionField");
    locationArea = createTextArea("locationArea", 2);

    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // The third argument sets a 3-pixel gap between the stacked label and field rows.
    p.setLayout(new JideBoxLayout(p, JideBoxLayout.Y_AXIS, 3));
    p.add(nameLabel, JideBoxLayout.FIX);
    p.add(new JScrollPane(deviceNameArea), JideBoxLayout.FIX);
    p.add(serialLabel, JideBoxLayout.FIX);
    p.add(deviceSerialField, JideBoxLayout.FIX);
    p.add(ipLabel, JideBoxLayout.FIX);
    p.add(managementIPField, JideBoxLayout.FIX);
    p.add(descriptionLabel, JideBoxLayout.FIX);
    p.add(new JScrollPane(descriptionArea), JideBoxLayout.FIX);
    p.add(modelLabel, JideBoxLayout.FIX);
    p.add(deviceModelField, JideBoxLayout.FIX);
    p.add(iosLabel, JideBoxLayout.FIX);
    p.add(iosVersionField, JideBoxLayout.FIX);
    p.add(locationLabel, JideBoxLayout.FIX);
    p.add(new JScrollPane(locationArea), JideBoxLayout.FIX);

    cp.setContentPane(p);

    return cp;
  }

  /**
   * Activating with a device reloads the fields and restarts the stream; deactivating, or
   * activating with no device, stops it but leaves the last chart values drawn.
   */
  public void setActive(boolean b) {
    if (b && deviceSerial != null) {
      loadDeviceDetails();
      registerService(deviceSerial);
    } else {
      removeService();
    }
  }

  /**
   * The charts are cleared before the new stream starts, so the previous device's bars do not
   * remain until the first event for the new serial.
   */
  public void setDevice(final DeviceSerial serial) {
    this.deviceSerial = serial;
    clearChartsData();
    loadDeviceDetails();
    registerService(serial);
  }

  /**
   * removeService runs first, so this panel holds at most one listener and one request; the
   * listener is attached before the stream is started.
   */
  private void registerService(final DeviceSerial serial) {
    removeService();
    deviceDataListener = new DeviceDataListener();
    deviceDataController.addListener(deviceDataListener);
    dataRequest = new DataRequestImpl(serial, "");
    deviceDataController.startDataStream(dataRequest);
  }

  /**
   * Only calls the controller when a listener is held, so a second call in a row just resets both
   * fields to null.
   */
  private void removeService() {
    if (deviceDataListener != null) {
      deviceDataController.removeStream(dataRequest);
      deviceDataController.removeListener(deviceDataListener);
    }
    deviceDataListener = null;
    dataRequest = null;
  }

  /**
   * Fills every field from deviceInfo; in test mode the name gets the serial appended, e.g.
   * "core-sw1" becomes "core-sw1 (XYZ)". The serial field reads the deviceSerial field, while the
   * tag panels use deviceInfo's serial.
   */
  private void loadDeviceDetails(final DeviceInfo deviceInfo) {
    deviceNameArea.setText("");
    deviceModelField.setText("");
    deviceSerialField.setText("");
    iosVersionField.setText("");
    managementIPField.setText("");
    descriptionArea.setText("");
    locationArea.setText("");

    String deviceSystemName = deviceInfo.getSystemName();
    if (clientSettings.isTestMode()) {
      deviceSystemName = deviceSystemName + " (" + deviceInfo.getSerial().getSerialString() + ")";
    }
    deviceNameArea.setText(deviceSystemName);
    // Moving the caret to 0 scrolls the wrapped text back to its start.
    deviceNameArea.setCaretPosition(0);

    deviceModelField.setText(deviceInfo.getVendorProduct().getDisplayName());

    deviceSerialField.setText(deviceSerial.getSerialString());

    iosVersionField.setText(deviceInfo.getIosVersion().toString());

    managementIPField.setText(deviceInfo.getAddress().format());

    descriptionArea.setText(deviceInfo.getSystemDescription());
    descriptionArea.setCaretPosition(0);

    locationArea.setText(deviceInfo.getSystemLocation());
    locationArea.setCaretPosition(0);

    siteTagPanel.setEntityId(new DeviceEntityId(deviceInfo.getSerial()));
    stringTagPanel.setEntityId(new DeviceEntityId(deviceInfo.getSerial()));
  }

  /**
   * Fields are blanked before the lookup, so when the config manager has no info for the serial
   * they stay empty instead of showing the previous device; the tag panels keep their earlier
   * entity in that case.
   */
  private void loadDeviceDetails() {
    deviceNameArea.setText("");
    deviceModelField.setText("");
    deviceSerialField.setText("");
    iosVersionField.setText("");
    managementIPField.setText("");
    descriptionArea.setText("");
    locationArea.setText("");

    final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
    if (deviceInfo == null) return;

    loadDeviceDetails(deviceInfo);
  }

  /**
   * Creates the part of this panel which shows device CPU and memory usage.
   *
   * @return The CPU and memory usage pane
   */
  private CollapsiblePane createChartsPane() {
    CollapsiblePane cp = new CollapsiblePane("CPU and Memory Usage");

    cp.setForeground(java.awt.Color.black);
    JPanel p = new JPanel();
    p.setLayout(new JideBoxLayout(p, JideBoxLayout.Y_AXIS));
    p.add(createChartPanel(cpuChart), JideBoxLayout.FIX);
    p.add(createChartPanel(memChart), JideBoxLayout.FIX);
    p.add(memoryUsageLabel, JideBoxLayout.FIX);
    cp.setContentPane(p);
    return cp;
  }

  /**
   * The chart is fixed at a 200x40 minimum and preferred size, and its plot area and background
   * are filled with the panel's background colour so it blends in.
   */
  private JPanel createChartPanel(final DeviceBarChart dbc) {
    JPanel p = new JPanel();
    p.setMinimumSize(new Dimension(200, 40));
    p.setPreferredSize(new Dimension(200, 40));
    p.setLayout(new BorderLayout());
    p.add(dbc, BorderLayout.CENTER);

    dbc.getChart().getPlotarea().getGc().setFillColor(p.getBackground());
    dbc.getChart().getBackground().getGc().setFillColor(p.getBackground());
    return p;
  }

  private JLabel createJLabel(String text) {
    JLabel l = new JLabel(text);
    l.setVerticalAlignment(SwingConstants.BOTTOM);

    return l;
  }

  /**
   * str is only the initial text and nb the visible row count; the area is read-only and wraps at
   * word boundaries.
   */
  private JTextArea createTextArea(String str, int nb) {
    JTextArea ta = new JTextArea(str);
    ta.setRows(nb);
    ta.setBackground(getBackground());
    ta.setEditable(false);
    ta.setLineWrap(true);
    ta.setWrapStyleWord(true);
    return ta;
  }

  private JTextField createTextField(String str) {
    JTextField tf = new JTextField(str);
    tf.setBackground(getBackground());
    tf.setEditable(false);
    return tf;
  }

  /**
   * The serial is nulled before the stream is removed, so any event still delivered fails the
   * serial match in dataFired and is only logged.
   */
  public void close() {
    this.deviceSerial = null;
    removeService();
    clearChartsData();
  }

  /**
   * Removes datasets, display items and subtitles from both charts and resets the memory label.
   */
  private void clearChartsData() {
    cpuChart.getChart().clearAllData();
    cpuChart.getChart().getDisplayList().clear();
    cpuChart.getChart().getBackground().setSubTitleString("");
    cpuChart.repaint();

    memChart.getChart().clearAllData();
    memChart.getChart().getDisplayList().clear();
    memChart.getChart().getBackground().setSubTitleString("");
    memChart.repaint();

    memoryUsageLabel.setText("  ");
  }

  /**
   * The device data listener.
   */
  private class DeviceDataListener implements DataListener<DeviceCpuMemDataEvent> {
    /**
     * Events for any other serial, such as a late one after switching devices, are logged and
     * dropped; an event with no device data changes nothing.
     */
    @Override
    public void dataFired(final DeviceCpuMemDataEvent event) {
      if (event.getSerial().equals(deviceSerial)) {
        final DeviceCpuMemDataDto deviceDataDto = event.getDeviceData();
        if (deviceDataDto != null) {
          updateCharts(deviceDataDto);
          // This runs after updateCharts, whose clearChartsData call has just reset the label.
          memoryUsageLabel.setMemoryUsageInfo(deviceDataDto.getMemoryFree(), deviceDataDto.getMemoryUsed());
        }
      } else {
        LOGGER.error("DeviceDataEvent received but not mine. \nMy serial: " + deviceSerial + "; event serial: " + event.getSerial());
      }
    }

    /**
     * Both charts are cleared and rebuilt from the full datasets in the event, so each event
     * replaces the drawn history rather than appending to it.
     */
    private void updateCharts(final DeviceCpuMemDataDto deviceData) {
      if (deviceData == null) {
        return;
      }

      clearChartsData();

      // cpu graph
      cpuChart.getChart().addDataset(createDataset(CPU, deviceData.getCpuDataset(), cpuChart, cpuUsageThreshold));
      cpuChart.loadCurrentValue();

      // memory graph
      memChart.getChart().addDataset(createDataset(MEMORY, deviceData.getMemoryDataset(), memChart, memoryUsageThreshold));
      memChart.loadCurrentValue();

      cpuChart.repaint();
      memChart.repaint();
    }
  }

  /**
   * The name must not be empty and the threshold must not be negative; a null point list yields an
   * empty dataset, and each point's X and Y are converted to double.
   */
  private static Dataset createDataset(final String name,
                                       final List<DataPointDto> dataPoints,
                                       final DeviceBarChart chart,
                                       final int highValueThreshold) {
    ValidationUtils.checkEmptyString(name);
    ValidationUtils.checkNull(chart);
    ValidationUtils.checkNegative(highValueThreshold);

    final Dataset newDataset = new Dataset();
    newDataset.setName(name);

    if (dataPoints != null) {
      for (DataPointDto<Number,Number> dp : dataPoints) {
        addDatum(chart, highValueThreshold, newDataset, dp.getX().doubleValue(), dp.getY().doubleValue());
      }
    }

    return newDataset;
  }

  /**
   * A bar is green only when y is strictly below the threshold: with a threshold of 80, 79.5 is
   * green and 80 is red; Double.compare orders NaN above every number, so NaN is red.
   */
  private static void addDatum(final DeviceBarChart chart, final int highValueThreshold, final Dataset newDataset, final double x, final double y) {
    ValidationUtils.checkNull(chart);
    ValidationUtils.checkNegative(highValueThreshold);
    ValidationUtils.checkNull(newDataset);

    final Datum d = new Datum(x, y, true, chart.getChart().getGlobals());
    d.getGc().setFillColor(Double.compare(y, highValueThreshold) < 0 ? Color.GREEN : Color.RED);
    newDataset.addDatum(d);
  }


  /**
   * Holds the last free and used counts and shows them divided by 1,000,000 as MB; if either is
   * null the text reads "Memory usage unknown".
   */
  class MemoryUsageLabel extends JLabel {
    private Long free = null;
    private Long used = null;

    public void setMemoryUsageInfo(final Long free, final Long used) {
      this.free = free;
      this.used = used;

      updateText();
    }

    private void updateText() {
      String info = "Memory usage unknown ";
      if ((used != null) && (free != null)) {
        // The long division truncates before rounding: used 512,000,000 and free 1,536,000,000
        // give "512MB of 2048MB", and 1,999,999 shows as 1MB.
        info = Math.round(used / 1000000) + "MB of " + Math.round((used + free) / 1000000) + "MB  ";
      }

      setText(info);
      repaint();
    }
  }

  /**
   * Monitor model listener
   */
  private class MonitorListener extends AbstractDeviceRefreshListener {

    public MonitorListener(final HierarchyMonitorModel monitorModel) {
      super(monitorModel);
    }

    /**
     * Only the fields are reloaded, and only for the device currently shown; the charts wait for
     * the next data event.
     */
    @Override
    public void deviceRefreshed(final RouterMonitorModel device) {
      if (device.getSerial().equals(deviceSerial)) {
        loadDeviceDetails();
      }
    }

    /**
     * Interface connection changes do not affect this panel.
     */
    @Override
    public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
    }
  }

  /*
  * Updates the CPU and memory thresholds and the chart colors when the QOS_HIGH_CPU or
  * QOS_HIGH_MEMORY trigger config changes.
  * */
  private class TriggerConfigListenerImpl implements TriggerConfigListener {
    /**
     * Events for any other trigger are ignored; a disabled trigger resets its threshold to
     * MAX_THRESHOLD, and the drawn bars are recoloured at once. A non-Integer threshold on an
     * enabled trigger throws before any field changes.
     */
    @Override
    public void triggerConfigEvent(TriggerConfigEvent event) {
      final TriggerId id = event.getTriggerConfig().getId();
      final Comparable thresholdValue = event.getTriggerConfig().getThresholdValue();
      if (id.equals(Triggers.QOS_HIGH_CPU.getId())) {
        if (event.getTriggerConfig().isEnabled()) {
          if (!(thresholdValue instanceof Integer)) {
            throw new RuntimeException("Expected an Integer for CPU usage threshold value.");
          }
          cpuUsageThreshold = (Integer) thresholdValue;
        } else {
          cpuUsageThreshold = MAX_THRESHOLD;
        }
        updateChartColors(cpuChart, cpuUsageThreshold);
      } else if (id.equals(Triggers.QOS_HIGH_MEMORY.getId())) {
        if (event.getTriggerConfig().isEnabled()) {
          if (!(thresholdValue instanceof Integer)) {
            throw new RuntimeException("Expected an Integer for memory usage threshold value.");
          }
          memoryUsageThreshold = (Integer) thresholdValue;
        } else {
          memoryUsageThreshold = MAX_THRESHOLD;
        }
        updateChartColors(memChart, memoryUsageThreshold);
      }
    }

    /**
     * Applies the same green/red rule as addDatum to every Datum in every non-null dataset, so
     * colours follow a threshold change without waiting for new data.
     */
    private void updateChartColors(final DeviceBarChart chart, final int highValueThreshold) {
      ValidationUtils.checkNull(chart);
      ValidationUtils.checkNegative(highValueThreshold);
      for (Dataset dataset : chart.getChart().getDatasets()) {
        if (dataset != null) {
          for (Object o : dataset.getData()) {
            if (o instanceof Datum) {
              final Datum datum = (Datum) o;
              datum.getGc().setFillColor(Double.compare(datum.getY(), highValueThreshold) < 0 ? Color.GREEN : Color.RED);
            }
          }
        }
      }
      chart.repaint();
    }
  }


}

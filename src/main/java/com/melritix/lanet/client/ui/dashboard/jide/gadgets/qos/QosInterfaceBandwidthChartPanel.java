package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;

/**
 * Chart and table for the bandwidth of one device interface, fed by a stream keyed on the current
 * serial and interface name.
 */
public class QosInterfaceBandwidthChartPanel extends QosBandwidthChartPanel {

  private DataRequestImpl dataRequest;
  private DeviceSerial serial;
  private String interfaceName;
  /**
   * The wrapped listener runs asynchronously on the EDT. It is kept in a field because
   * disposePanel must pass this same instance to removeSdfConfigListener.
   */
  private final SdfConfigListener pollingIntervalChangeListener =
      ExecutorProxy.wrap(new PollingIntervalChangeListener()).async().onEdt();

  public QosInterfaceBandwidthChartPanel(
      ClientServices services,
      QosChartType chartType,
      String chartTitle,
      String xAxisLabel,
      String yAxisLabel,
      String selectedDestination,
      DeviceSerial serial,
      String interfaceName) {

    super(services, chartType, chartTitle, xAxisLabel, yAxisLabel,
        selectedDestination, true, false);

    this.serial = serial;
    this.interfaceName = interfaceName;

    // Derive the stream interval from the polling interval of the device
    DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);

    if (deviceSettings != null) {
      // The stream interval is 30 times the device poll interval; a poll interval of 60 gives
      // 1800. The poll interval is a long, so the product cannot overflow int.
      // With no settings, no entry is stored for this serial.
      intervalsMap.put(serial, deviceSettings.getPollInterval() * 30);
    }

    // Registered for the panel's lifetime; only disposePanel removes it.
    configManager.addSdfConfigListener(pollingIntervalChangeListener);
  }

  /**
   * Adds data streams related to this panel.  Each panel will add
   * its respective data streams.
   */
  @Override
  public void addDataStreams() {
    // The request is built from the fields at call time, so setDeviceSerial and setInterfaceName
    // take effect only on the next addDataStreams or createDataStreams.
    dataRequest = new DataRequestImpl(serial, interfaceName);
    qosChartDataController.startDataStream(dataRequest);
  }

  /**
   * Removes data streams related to this panel.  Each panel will be
   * removing its respective data streams.
   */
  @Override
  public void removeDataStreams() {
    // Null until addDataStreams has run once; only the most recent request is removed.
    if (dataRequest != null) {
      qosChartDataController.removeStream(dataRequest);
    }
  }

  /**
   * Create data streams related to this panel.
   */
  public void createDataStreams() {
    // The old stream must be removed before addDataStreams replaces dataRequest, or the old
    // request could no longer be removed. The maps are cleared so points from the previous
    // interface do not mix with the new ones.
    removeDataStreams();
    inboundDatasetMap.clear();
    outboundDatasetMap.clear();
    addDataStreams();
  }

  public void setDeviceSerial(DeviceSerial serial) {
    this.serial = serial;
  }

  public void setInterfaceName(String interfaceName) {
    this.interfaceName = interfaceName;
  }

  /**
   * Create the rows and put it in a list of {@link Destination}
   * to be used by the table model.
   */
  @Override
  protected void createTableRows() {
    // Rows are rebuilt from scratch, one per serial and interface key in datasetMap.
    destinationInterfaces.clear();

    // Get each list of {@link DataPointDto} from datasetMap
    for (Map.Entry<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> entry : datasetMap
        .entrySet()) {

      // Initialize some variables
      DeviceSerial serial;
      String interfaceName;
      float peakBandwidth = 0;
      float bandwidthAve = 0;
      // Peak starts at 0, so an empty list or one with only negative values gives a peak of 0. For
      // Y values 2, 5 and 3 the average is 3.33, the peak is 5 and the current value is 3.
      int count = 0;

      serial = entry.getKey().getFirst();
      interfaceName = entry.getKey().getSecond();

      // Property Peak Bandwidth and Average Bandwidth
      for (DataPointDto<Number, Number> dataPoint : entry.getValue()) {
        // Convert bandwidth to float type instead of double
        float bw = dataPoint.getY().floatValue();

        bandwidthAve += bw;

        if (bw > peakBandwidth) {
          peakBandwidth = bw;
        }

        count++;
      }

      // This guard keeps an empty list at an average of 0 instead of 0/0, which is NaN for float.
      if (count > 0) {
        bandwidthAve = bandwidthAve / count;
      }

      // Property Current Bandwidth
      float currentBandwidth = 0;

      if (!entry.getValue().isEmpty()) {
        int lastIndex = entry.getValue().size() - 1;
        // Current bandwidth is the Y of the last point in list order; an empty list leaves it at
        // 0.
        currentBandwidth = entry.getValue().get(lastIndex).getY().floatValue();
      }

      HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
      InterfaceMonitorModel interfaceModel = monitorModel.getInterface(serial, interfaceName);
      // An interface missing from the monitor model gets an empty description rather than null.
      final String description = (interfaceModel == null) ? "" : interfaceModel.getDescription();
      final String label = getInterfaceLabel(serial, interfaceName);
      InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);
      final Long inputCapacity = services.getCapacityService().getInputCapacityInKbps(interfaceEntityId);
      final Long outputCapacity = services.getCapacityService().getOutputCapacityInKbps(interfaceEntityId);

      // For each device bandwidth, the entire row will be
      // put in a single "Destination" object
      Destination destination = new Destination(selectedSite,
          entry.getKey().getFirst(), entry.getKey().getSecond(), description, label, inputCapacity,
          outputCapacity, currentBandwidth, bandwidthAve, peakBandwidth);

      destinationInterfaces.add(destination);
    }
  }

  /**
   * Creates a dataset to be used in the chart.
   */
  @Override
  protected TimeTableXYDataset createDataset() {

    // Use the same color for all series
    Color color = chart.getColors().get(4);

    // Create the time series collection
    TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

    // Get each list of {@link DataPointDto} from datasetMap
    for (Map.Entry<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> entry : datasetMap
        .entrySet()) {

      // Prefix the series name with the host name of the device
      String hostName = "";
      DeviceInfo deviceInfo = configManager.getDeviceInfo(entry.getKey().getFirst());

      // The host name prefix is added only when device info is known, giving "host - ifname";
      // otherwise the series is named by the interface alone.
      if (deviceInfo != null) {
        hostName = deviceInfo.getHostName() + " - ";
      }

      String seriesName = hostName + entry.getKey().getSecond();

      // Create the time series
      TimeSeries timeSeries = new TimeSeries(seriesName);
      // Description is set equal to the name because both legendColorsMap and the table dataset
      // below are keyed by the description.
      timeSeries.setDescription(seriesName);

      // Store a color for this particular series name
      legendColorsMap.put(timeSeries.getDescription(), color);

      // Get each bandwidth from the list of data
      for (DataPointDto<Number, Number> dataPoint : entry.getValue()) {
        timeSeries.add(new FixedMillisecond(dataPoint.getX().longValue()), dataPoint.getY());
      }

      // Add the series into the collection
      timeSeriesCollection.addSeries(timeSeries);
    }

    // Put the series in a more advance class
    dataset = new TimeTableXYDataset();
    timeSeriesList = timeSeriesCollection.getSeries();

    for (TimeSeries t : timeSeriesList) {
      for (int index = 0; index < t.getItemCount(); index++) {
        // Get the data item at the current index
        TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);

        // Add the data to be rendered by the graphics
        dataset.add(
            t.getTimePeriod(index),
            dataItem.getValue().doubleValue(),
            t.getDescription());

        // Get the max Y
        if (dataItem.getValue().doubleValue() > maxY) {
          // maxY only ever grows here and is not reset in this method, so it keeps the highest
          // value seen across calls.
          maxY = dataItem.getValue().doubleValue();
        }
      }
    }

    return dataset;
  }

  /**
   * The method disposes panel by removing the data stream, the chart data listener
   * and the config listener.
   */
  @Override
  public void disposePanel() {
    // Stop the stream first, then detach from chart data and config changes, so nothing reaches a
    // disposed panel.
    removeDataStreams();
    qosChartDataController.removeListener(this);
    // Remove listener
    configManager.removeSdfConfigListener(pollingIntervalChangeListener);
  }

  /**
   * Handles chart data fired for this interface bandwidth chart panel.
   */
  @Override
  public void dataFired(QosChartDataEvent event) {
    // qosChartDtos is replaced on every event, even one for another interface; only the dataset
    // update is limited to this panel's serial and interface.
    qosChartDtos.clear();
    qosChartDtos.putAll(event.getChartMap());

    if (event.getSerial().equals(serial) && event.getInterfaceName().equals(interfaceName)) {
      // The key is a composite key containing DeviceSerial and the name of
      // the interface
      addBandwidthDataset(new ImmutablePair<DeviceSerial, String>(
          event.getSerial(), event.getInterfaceName()));
    }
  }

  @Override
  public void addBandwidthDataset(ImmutablePair<DeviceSerial, String> key) {
    super.addBandwidthDataset(key);
    // The chart is redrawn after every added dataset.
    updateChartPanel();
  }

  /**
   * Sets the device serial, interface name and direction on the table model.
   *
   * @param serial - Device serial number
   */
  public void updateTableModel(DeviceSerial serial, String direction) {
    ((QosDestinationTableModel) getTableModel()).setDeviceSerial(serial);
    ((QosDestinationTableModel) getTableModel()).setInterfaceName(interfaceName);
    ((QosDestinationTableModel) getTableModel()).setDirection(direction);
  }
}

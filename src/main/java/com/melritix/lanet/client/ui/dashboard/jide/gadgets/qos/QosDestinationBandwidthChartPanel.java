/*
 * Feeds the destination bandwidth chart and its summary rows with per-interface samples for the
 * selected site. addDataStreams opens one stream per viewable, selected source interface and
 * records that device's interval. Each dataFired replaces the chart DTO map, merges the event's
 * device and interface into the datasets, then refreshes the panel. createDataset aligns the
 * selected series to shared timestamps, trims old points, assigns legend colours and fills a
 * TimeTableXYDataset. createTableRows turns each non-empty series into a Destination row and
 * appends a totals row; dataRequests tracks open streams so they are not reopened and can all be
 * closed.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;

public class QosDestinationBandwidthChartPanel extends QosBandwidthChartPanel {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * add() returns false when an equal request is already held, which is how addDataStreams
     * avoids starting a second stream for the same interface.
     */
    private final Set<DataRequestImpl> dataRequests = new HashSet<>();
    /**
     * Kept false, so addDataStreams never calls printInfo.
     */
    private static final boolean DEBUG_MODE = false;

    public QosDestinationBandwidthChartPanel(final ClientServices clientServices, final QosChartType chartType, final String chartTitle, final String xAxisLabel, final String yAxisLabel, final String selectedDestination) {
        super(clientServices, chartType, chartTitle, xAxisLabel, yAxisLabel, selectedDestination, true, false);
    }

    /**
     * Opens data streams for each destination interface.
     */
    @Override
    public void addDataStreams() {
        // Streams are only opened for devices in this set; any other configured serial is skipped
        // below.
        Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(services);

        ClientPreferences clientPreferences = services.getClientPreferences();
        List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
        for (DeviceSerial serial : deviceSerials) {
            if (!viewableDeviceSerials.contains(serial)) {
                continue; // skip this one
            }

            // A device with null settings contributes no interfaces.
            DeviceSettings settings = configManager.getDeviceSettings(serial);
            if (settings != null) {
                for (String interfaceName : settings.getSelectedInterfaceNames()) {
                    // Only interfaces accepted by the inherited isSourceInterface check get a
                    // stream.
                    if (isSourceInterface(serial, interfaceName)) {
                        // The top-N size comes from the "qosTopN" general preference at the moment
                        // the request is built.
                        DataRequestImpl dataRequest = new DataRequestImpl(serial, interfaceName, clientPreferences.getGeneralIntPreference("qosTopN"));
                        // Stored per device as poll interval times 30, e.g. a poll interval of 60
                        // gives 1800. It is written again for each matching interface, with the
                        // same value.
                        intervalsMap.put(serial, settings.getPollInterval() * 30L);
                        // The stream is started only when the request is new, so repeated calls
                        // leave existing streams untouched.
                        if (dataRequests.add(dataRequest)) {
                            qosChartDataController.startDataStream(dataRequest);
                            if (DEBUG_MODE) {
                                printInfo(serial, interfaceName);
                            }
                        } // else already exists
                    }
                }
            }
        }
    }

    /**
     * Sets both the minimum interval and the chart start, e.g. timeBlock 3600000 at current time T
     * gives startTime T - 3600000.
     */
    public void establishMinimumInterval(long timeBlock) {
        // The chart starts one time block before the current time.
        minimumInterval = timeBlock;
        startTime = timeService.getCurrentTimeMillis() - timeBlock;
    }



    /**
     * Closes the active data streams.
     */
    @Override
    public void removeDataStreams() {
        // Stops every tracked stream, then clears the set so a later addDataStreams call opens
        // them again.
        for (DataRequestImpl dataRequest : dataRequests) {
            qosChartDataController.removeStream(dataRequest);
        }
        dataRequests.clear();
    }


    /**
     * Add row values to the destination interfaces List.
     */
    @Override
    protected void createTableRows() {
        // Rows are rebuilt from scratch on each call.
        destinationInterfaces.clear();

        for (Map.Entry<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> entry : datasetMap.entrySet()) {
            DeviceSerial serial = entry.getKey().getFirst();
            String interfaceName = entry.getKey().getSecond();
            // Empty series are skipped, which keeps the last-element lookup for the current value
            // in range.
            if (isSourceInterface(serial, interfaceName) && !entry.getValue().isEmpty()) {
                // Peak starts at 0, so it stays 0 if no sample is positive.
                float peakBandwidth = 0;
                float bandwidthAve = 0;
                int count = 0;
                for (DataPointDto<Number, Number> dataPoint : entry.getValue()) {
                    final float bw = dataPoint.getY().floatValue();
                    bandwidthAve += bw;
                    if (bw > peakBandwidth) {
                        peakBandwidth = bw;
                    }
                    count++;
                }

                HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
                InterfaceMonitorModel interfaceModel = monitorModel.getInterface(serial, interfaceName);
                String description = interfaceModel == null ? "" : interfaceModel.getDescription();

                final String label = getInterfaceLabel(serial, interfaceName);
                InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);
                Long inputCapacity = services.getCapacityService().getInputCapacityInKbps(interfaceEntityId);
                Long outputCapacity = services.getCapacityService().getOutputCapacityInKbps(interfaceEntityId);
                // Current is the newest sample. For samples 10, 30, 20 this gives current 20,
                // average 60/3 = 20 and peak 30.
                float currentBw = entry.getValue().get(entry.getValue().size() - 1).getY().floatValue();
                bandwidthAve = count == 0 ? 0 : bandwidthAve / count;
                final Destination destination = new Destination(selectedSite, serial, interfaceName, description, label, inputCapacity, outputCapacity, currentBw, bandwidthAve, peakBandwidth);
                destinationInterfaces.add(destination);
            }
        }
        // The totals row is always appended last; QosDestinationTableModel hides that last row
        // from its row count in destination-chart mode but still writes it when saving.
        ImmutablePair<Float, Float> totals = calculateTotalBandwidths();
        final Destination total = new Destination("", null, "Total", "", "", null, null, totals.getFirst(), totals.getSecond(), null);
        destinationInterfaces.add(total);
    }

    /**
     * Logs host name and interface tab-separated, and nothing when the device has no info.
     */
    private void printInfo(DeviceSerial serial, String interfaceName) {
        DeviceInfo info = configManager.getDeviceInfo(serial);
        if (info != null) {
            LOGGER.info(info.getHostName() + "\t" + interfaceName);
        }
    }

    /**
     * Creates the collection of TimeSeries objects that are added to the chart.
     *
     * @return the TimeSeries collection.
     */
    @Override
    protected TimeTableXYDataset createDataset() {
        //normalize buckets:
        //ensure the dataset has a data point of the same timestamp at each interval
        List<List<DataPointDto<Number, Number>>> lists = new ArrayList<>();
        // The first pass collects every selected series, empty ones included, so the interpolator
        // sees the full set of timestamps.
        for (Map.Entry<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> entry : datasetMap.entrySet()) {
            //only include selected interfaces in chart dataset
            if (isSourceInterface(entry.getKey().getFirst(), entry.getKey().getSecond())) {
                lists.add(entry.getValue());
            }
        }
        Interpolator.addMissingDataPoints(lists);

        for (Map.Entry<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> entry : datasetMap.entrySet()) {
            //only include selected interfaces in chart dataset
            if (isSourceInterface(entry.getKey().getFirst(), entry.getKey().getSecond()) && !entry.getValue().isEmpty()) {
                // Each non-empty series is interpolated against all collected lists and trimmed of
                // old points. Writing it back under the same key replaces the value rather than
                // adding an entry.
                List<DataPointDto<Number, Number>> tempList = Interpolator.interpolate(entry.getValue(), lists);
                removeOldDataPoints(tempList);
                datasetMap.put(entry.getKey(), tempList);
            }
        }

        final List<String> seriesNames = new ArrayList<>();
        timeSeriesCollection = new TimeSeriesCollection();
        for (Map.Entry<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> entry : datasetMap.entrySet()) {
            //only include selected interfaces in chart dataset
            if (isSourceInterface(entry.getKey().getFirst(), entry.getKey().getSecond())) {
                //add hostName to description: "hostname - interface name"
                DeviceInfo deviceInfo = configManager.getDeviceInfo(entry.getKey().getFirst());
                // Series are named "host - interface"; without device info the name is just the
                // interface.
                String hostName = deviceInfo == null ? "" : deviceInfo.getHostName() + " - ";
                String seriesName = hostName + entry.getKey().getSecond();
                TimeSeries timeSeries = new TimeSeries(seriesName);
                timeSeries.setDescription(seriesName);
                seriesNames.add(seriesName);
                for (DataPointDto<Number, Number> dataPoint : entry.getValue()) {
                    // X is an epoch time in milliseconds. TimeSeries rejects a second item for the
                    // same period, so each list must hold distinct timestamps here.
                    timeSeries.add(new FixedMillisecond(dataPoint.getX().longValue()), dataPoint.getY());
                }
                timeSeriesCollection.addSeries(timeSeries);
            }
        }

        //create the legend mappings
        int size = seriesNames.size();
        for (int index = 0; index < size; index++) {
            // Colours depend on a series' position and on the total count, so the map's iteration
            // order decides which colour each interface gets.
            legendColorsMap.put(seriesNames.get(index), QosReportUtils.makeColor(index, size));
        }

        // A fresh dataset is built each call. Series named in seriesFilter are left out of it but
        // still received a legend colour above.
        dataset = new TimeTableXYDataset();
        timeSeriesList = timeSeriesCollection.getSeries();
        for (Object aTimeSeriesList : timeSeriesList) {
            TimeSeries t = (TimeSeries) aTimeSeriesList;
            if (!seriesFilter.contains(t.getDescription())) {
                for (int index = 0; index < t.getItemCount(); index++) {
                    TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                    dataset.add(t.getTimePeriod(index), dataItem.getValue().doubleValue(), t.getDescription());
                    // maxY is only raised here, never reset, so it keeps the highest value seen
                    // across calls.
                    if (dataItem.getValue().doubleValue() > maxY) {
                        maxY = dataItem.getValue().doubleValue();
                    }
                }
            }
        }
        return dataset;
    }

    @Override
    public void disposePanel() {
        // Streams are closed before the listener is detached.
        removeDataStreams();
        qosChartDataController.removeListener(this);
    }

    @Override
    public void dataFired(QosChartDataEvent event) {
        // The event's chart map replaces the previous contents entirely.
        qosChartDtos.clear();
        qosChartDtos.putAll(event.getChartMap());
        // Merges the data for the event's device and interface before the panel is redrawn.
        addBandwidthDataset(new ImmutablePair<>(event.getSerial(), event.getInterfaceName()));
        updateChartPanel();
    }

    /**
     * Sets the selected destination.
     *
     * @param selectedDestination - the selected destination.
     */
    public void setSelectedDestination(final String selectedDestination) {
        // Stored as selectedSite, which createTableRows puts into every Destination row it builds.
        selectedSite = selectedDestination;
    }

    /**
     * Returns the live map, so changes made by callers affect the next dataset and table build.
     */
    public Map<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> getDatasetsMap() {
        return datasetMap;
    }

    /**
     * Both setters assume the table model is a QosDestinationTableModel; the casts fail otherwise.
     */
    public void updateTableModel(String destination, String direction) {
        ((QosDestinationTableModel) getTableModel()).setDestination(destination);
        ((QosDestinationTableModel) getTableModel()).setDirection(direction);
    }
}

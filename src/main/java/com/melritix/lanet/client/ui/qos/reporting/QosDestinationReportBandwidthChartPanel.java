/*
 * Drives a QoS bandwidth chart and its totals table for the interfaces of the selected site, fed
 * either by live data streams or by historical chart DTOs. addDataStreams starts one stream per
 * interface whose device has settings and records each request in dataRequests, so
 * removeDataStreams and disposePanel can stop exactly those streams. Historical data arrives
 * through dataFired(List, direction), which gathers one bandwidth dataset per interface and stores
 * the result of buildDataset in pendingDataset. createDataset hands that stored dataset to the
 * parent, so it yields null until dataFired(List, direction) has run. createTableRows builds the
 * table rows separately from a resolved site DTO.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.Destination;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.tech.qos.reporting.QosSiteBwChartUtils;

import java.util.ArrayList;
import java.util.Collection;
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

public class QosDestinationReportBandwidthChartPanel extends QosReportBandwidthChartPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Requests for streams this panel has started; a request equal to one already held is not
     * added again, and the set is emptied when the streams are removed.
     */
    private final Set<DataRequestImpl> dataRequests = new HashSet<>();
    private final HierarchyMonitorModel monitorModel;
    private final ClientPreferences preferences;
    /**
     * Dataset built by the last dataFired(List, direction) call, null before the first one.
     */
    private TimeTableXYDataset pendingDataset;
    /**
     * Names of series whose points are all zero; replaced with a new set on every buildDataset
     * call and null before the first.
     */
    private Set<String> emptySeries;


    /**
     * Takes the monitor model and preferences from the shared services object.
     */
    QosDestinationReportBandwidthChartPanel(ClientServices services, QosChartType chartType, String chartTitle,
                                            String xAxisLabel, String yAxisLabel, String selectedDestination, boolean showTotalsTable, boolean showLegend) {
        super(services, chartType, chartTitle, xAxisLabel, yAxisLabel, selectedDestination, showTotalsTable, showLegend);
        this.monitorModel = services.getHierarchyMonitorModel();
        this.preferences = services.getClientPreferences();
    }

    /**
     * Receives each service directly instead of reading it from a ClientServices instance.
     */
    public QosDestinationReportBandwidthChartPanel(UserDefinedEntityProperties userDefinedProperties, CapacityService capacityService,
                                                   HierarchyMonitorModel monitorModel, SdfConfigManager sdfConfigManager, ClientPreferences preferences, TimeService timeService, QosChartType chartType,
                                                   String chartTitle, String xAxisLabel, String yAxisLabel, String selectedDestination, boolean showTotalsTable, HistoricalDeviceInfoService historicalDeviceInfoService, boolean showLegend) {
        super(userDefinedProperties, capacityService, sdfConfigManager, preferences, timeService, chartType, chartTitle, xAxisLabel, yAxisLabel, selectedDestination, showTotalsTable, showLegend);
        this.monitorModel = monitorModel;
        this.preferences = preferences;
    }

    @Override
    public void addDataStreams() {
        // This local preferences comes from services and shadows the field of the same name.
        ClientPreferences preferences = services.getClientPreferences();
        Set<EntityId> entityIds = getEntityIdsForSelectedSite();

        for (EntityId id : entityIds) {
            if (id instanceof InterfaceEntityId) {
                InterfaceEntityId interfaceId = (InterfaceEntityId) id;
                DeviceSerial serial = interfaceId.getDeviceSerial();
                String interfaceName = interfaceId.getInterfaceName();

                DeviceSettings settings = configManager.getDeviceSettings(serial);
                if (settings != null) {
                    // One request per interface, carrying the "qosTopN" general preference as its
                    // count.
                    DataRequestImpl dataRequest = new DataRequestImpl(serial, interfaceName, preferences.getGeneralIntPreference("qosTopN"));
                    // The interval is kept per device as poll interval times 30, e.g. a poll
                    // interval of 60 gives 1800 in the same unit; several interfaces on one device
                    // write the same value.
                    super.intervalsMap.put(serial, settings.getPollInterval() * 30L);

                    // The stream is started only when the request was newly added, so calling this
                    // again does not start duplicate streams.
                    if (dataRequests.add(dataRequest)) {
                        qosChartDataController.startDataStream(dataRequest);
                    }
                }
            }
        }
    }


    /**
     * Writes straight into the parent's minimumInterval.
     */
    public void establishMinimumInterval(final long timeBlock) {
        minimumInterval = timeBlock;
    }


    /**
     * Non-interface entity ids are skipped; the list follows the iteration order of the entity id
     * set.
     */
    public List<ImmutablePair<DeviceSerial, String>> getDeviceSerialPairs() {

        List<ImmutablePair<DeviceSerial, String>> results = new ArrayList<>();
        Set<EntityId> entityIds = getEntityIdsForSelectedSite();

        for (EntityId id : entityIds) {
            if (id instanceof InterfaceEntityId) {
                InterfaceEntityId interfaceId = (InterfaceEntityId) id;
                results.add(new ImmutablePair<>(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName()));
            }
        }

        return results;
    }

    @Override
    public void removeDataStreams() {
        for (DataRequestImpl dataRequest : dataRequests) {
            qosChartDataController.removeStream(dataRequest);
        }
        // Clearing lets a later addDataStreams start the same requests again.
        dataRequests.clear();
    }

    /**
     * One table row per chart DTO in dto.getData(), in that order, replacing the previous rows.
     */
    @Override
    protected void createTableRows(QosSiteBwChartResolvedDto dto) {
        destinationInterfaces.clear();

        // Rows at an index at or beyond the top-N size are unselected; e.g. 5 data entries with a
        // top N of 3 leaves rows 3 and 4 with interfaceSelected set to null.
        int chartedCount = dto.getTopNDto().size();
        List<QosHistoricalChartDto> data = dto.getData();


        for (int dataIndex = 0; dataIndex < data.size(); dataIndex++) {

            QosHistoricalChartDto qosHistoricalChartDto = data.get(dataIndex);
            DeviceSerial serial = qosHistoricalChartDto.getDeviceSerial();
            String interfaceName = qosHistoricalChartDto.getInterfaceName();

            InterfaceMonitorModel interfaceModel = monitorModel.getInterface(serial, interfaceName);
            // An interface unknown to the monitor model gets an empty description.
            String description = interfaceModel == null ? "" : interfaceModel.getDescription();

            String label = getInterfaceLabel(serial, interfaceName);

            InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);

            Long inputCapacityLong = super.capacityService.getInputCapacityInKbps(interfaceEntityId);
            Long outputCapacityLong = super.capacityService.getOutputCapacityInKbps(interfaceEntityId);

            // A capacity the service cannot supply stays null rather than becoming zero.
            Float inputCapacity = inputCapacityLong != null ? inputCapacityLong.floatValue() : null;
            Float outputCapacity = outputCapacityLong != null ? outputCapacityLong.floatValue() : null;


            // Current bandwidth is always passed as zero; only the average and peak come from the
            // data.
            float currentBandwidth = 0.0f;
            QosDatasetDto interfaceBw = QosSiteBwChartUtils.getInterfaceBwDataset(qosHistoricalChartDto, dto.getDirection());

            // Values are scaled by 1000 with null treated as 0, e.g. a current value of 2.5
            // becomes 2500.
            final float bandwidthAve = ensureValue(interfaceBw.getCurrent()) * 1000f;
            final float peakBandwidth = ensureValue(interfaceBw.getMax()) * 1000f;

            Destination destination = new Destination(selectedDestination, serial, interfaceName, description, label, inputCapacity, outputCapacity, currentBandwidth, bandwidthAve, peakBandwidth);

            // Rows beyond the charted top N are not selected
            if (dataIndex >= chartedCount) {
                destination.setInterfaceSelected(null);
            }
            destinationInterfaces.add(destination);
        }
    }

    private static float ensureValue(Number value) {
        return value != null ? value.floatValue() : 0;
    }

    @Override
    protected TimeTableXYDataset createDataset() {
        return this.pendingDataset;
    }

    @Override
    public void disposePanel() {
        // Streams are stopped before the panel stops listening to the controller.
        removeDataStreams();
        this.qosChartDataController.removeListener(this);
    }

    @Override
    public void dataFired(QosChartDataEvent event) {
        qosChartDtos.clear();
        qosChartDtos.putAll(event.getChartMap());
        addBandwidthDataset(new ImmutablePair<>(event.getSerial(), event.getInterfaceName()));
    }

    /**
     * Chart maps from every event are merged into qosChartDtos without clearing, later events
     * overwriting equal keys; the dataSet list keeps event order, which buildDataset relies on to
     * match lists by index.
     */
    public void dataFired(List<QosHistoricalChartDto> events, InterfaceDirection direction) {
        List<Pair<Pair<DeviceSerial, String>, QosDatasetDto>> dataSet = new ArrayList<>();

        for (QosHistoricalChartDto event : events) {
            QosHistoricalPolicyDto policyDto = QosSiteBwChartUtils.getHistoricalPolicyDto(event, direction);
            qosChartDtos.putAll(policyDto.getChartMap());

            QosDatasetDto interfaceBw = QosSiteBwChartUtils.getInterfaceBwDataset(event, direction);

            Pair<DeviceSerial, String> innerPair = ImmutablePair.makePair(event.getDeviceSerial(), event.getInterfaceName());
            Pair<Pair<DeviceSerial, String>, QosDatasetDto> outerPair = ImmutablePair.makePair(innerPair, interfaceBw);

            dataSet.add(outerPair);

            addBandwidthDataset(new ImmutablePair<>(event.getDeviceSerial(), event.getInterfaceName()));
        }

        this.pendingDataset = buildDataset(dataSet);
    }

    /**
     * True as soon as one y value differs from 0.0f under Float.compare, so an empty list gives
     * false, while -0.0f and NaN count as data.
     */
    private static boolean hasData(List<DataPointDto<Number, Number>> dataPointList) {
        ValidationUtils.checkNull(dataPointList);
        for (DataPointDto qosDto : dataPointList) {
            float yValue = ((Number) qosDto.getY()).floatValue();
            if (Float.compare(yValue, 0.0f) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns each interface's points into a named time series, then flattens all series into one
     * TimeTableXYDataset scaled by 1000, also filling legend colours, emptySeries, maxY and the
     * parent's dataset fields.
     */
    private TimeTableXYDataset buildDataset(List<Pair<Pair<DeviceSerial, String>, QosDatasetDto>> dataSet) {

        this.emptySeries = new HashSet<>();

        // Build a list of DataPointDto lists for our interfaces so we can interpolate them.
        List<List<DataPointDto<Number, Number>>> dataList = new ArrayList<>();

        long start = System.currentTimeMillis();

        for (Pair<Pair<DeviceSerial, String>, QosDatasetDto> qosDataSet : dataSet) {
            Collection<DataPointDto> qosDataPoints = qosDataSet.getSecond().getDataPoints();

            List<DataPointDto<Number, Number>> dataPointList = new ArrayList<>();
            for (DataPointDto qosDto : qosDataPoints) {

                dataPointList.add(qosDto);
            }

            dataList.add(dataPointList);
        }

        List<List<DataPointDto<Number, Number>>> interpolatedLists = new ArrayList<>();

        // Comparison and pre/post policy chart types keep the raw points; any other type goes
        // through the interpolator, whose output must stay index-aligned with dataSet.
        switch (chartType) {
            case IN_POSTPOLICY_COMPARISON_CLASS:
            case IN_PREPOLICY_COMPARISON_CLASS:
            case OUT_POSTPOLICY_COMPARISON_CLASS:
            case OUT_PREPOLICY_COMPARISON_CLASS:
            case OUT_PRE_POLICY:
            case IN_PRE_POLICY:
            case OUT_POST_POLICY:
            case IN_POST_POLICY:
                interpolatedLists = dataList;
                break;
            default:
                interpolatedLists = Interpolator.getInterpolatedLists(dataList);
                break;
        }


        List<String> seriesNames = new ArrayList<>();

        // With no lists the method returns an empty dataset without touching legend colours or the
        // stored collection and dataset.
        if (interpolatedLists.isEmpty()) {
            return new TimeTableXYDataset();
        }

        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        int index = 0;
        for (int i = 0; i < interpolatedLists.size(); i++) {

            QosDatasetDto qosDataSet = dataSet.get(i).getSecond();
            // Non-leaf datasets get no series name, no colour and no time series.
            if (!qosDataSet.isLeaf()) {
                continue;
            }
            Pair<DeviceSerial, String> pair = dataSet.get(i).getFirst();
            List<DataPointDto<Number, Number>> dataPointList = interpolatedLists.get(i);

            DeviceInfo deviceInfo = this.configManager.getDeviceInfo(pair.getFirst());

            // Host name is used when preferences are null or the preference is off; an unknown
            // device gives an empty name, producing names like " - Gi0/1".
            boolean useSystemName = preferences == null ? false : preferences.getUseDeviceNamePreference();

            String deviceName;
            if (deviceInfo == null) {
                deviceName = "";
            } else {
                deviceName = useSystemName ? deviceInfo.getSystemName() : deviceInfo.getHostName();
            }

            // Interfaces producing the same name share one legend colour entry, the later one
            // overwriting it.
            String seriesName = String.format("%s - %s", deviceName, pair.getSecond());
            seriesNames.add(seriesName);

            // An all-zero series keeps its name and colour slot but is not charted.
            if (!hasData(dataPointList)) {
                emptySeries.add(seriesName);
                continue;
            }
            TimeSeries timeSeries = new TimeSeries(seriesName);
            timeSeries.setDescription(seriesName);
            // Only the first point at each timestamp is kept, because a TimeSeries rejects a
            // second item for the same period.
            List<Long> addedTimes = new ArrayList<>();

            for (DataPointDto qosDto : dataPointList) {
                float yValue = ((Number) qosDto.getY()).floatValue();
                long xValue = qosDto.getX().longValue();
                if (!addedTimes.contains(xValue)) {
                    timeSeries.add(new FixedMillisecond(qosDto.getX().longValue()), yValue);
                    addedTimes.add(xValue);
                }
            }

            timeSeriesCollection.addSeries(timeSeries);
        }

        // Colours are spread over every named series, including empty ones; e.g. 4 names give
        // makeColor(0..3, 4).
        int size = seriesNames.size();

        for (int idx = 0; idx < size; idx++) {
            legendColorsMap.put(seriesNames.get(idx), QosReportUtils.makeColor(idx, size));
        }

        TimeTableXYDataset dataset = new TimeTableXYDataset();

        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();

        for (TimeSeries t : timeSeriesList) {

            for (index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);

                // Same ×1000 scaling as the table rows; maxY only ever grows here, so it keeps the
                // highest value seen across builds.
                double yValue = dataItem.getValue().doubleValue() * 1000;

                if (yValue > maxY) {
                    maxY = yValue;
                }

                dataset.add(t.getTimePeriod(index), yValue, t.getDescription());
            }
        }

        long end = System.currentTimeMillis();

        // The elapsed time is truncated to whole seconds, so a build under one second logs 0.
        LOGGER.info(String.format("*** Total runtime for creating dataset for chart: %d seconds ***", (int) ((end - start) / 1000.0)));

        // The collection and dataset are also kept in the parent's fields besides being returned.
        this.timeSeriesCollection = timeSeriesCollection;
        this.dataset = dataset;
        return dataset;
    }

    public void setSelectedDestination(String selectedDestination) {
        this.selectedDestination = selectedDestination;
    }

    public void setIsWan(boolean isWanSelected) {
        this.isWanSelected = isWanSelected;
    }

    /**
     * Returns the parent's map itself rather than a copy.
     */
    public Map<ImmutablePair<DeviceSerial, String>, List<DataPointDto<Number, Number>>> getDatasetsMap() {
        return datasetMap;
    }
}

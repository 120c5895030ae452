/*
 * Builds the live QoS charts for one device interface: it queries a recent window that ends at the
 * time the caller passes in, and keeps a one-hour cache of the same charts so that each dataset
 * gets a one-hour average. Each createCharts call runs a QosInterfaceDataQueryTask for the short
 * window. On the first run, or when the policy path or the polling interval changes, it reloads
 * the hour cache. It then merges new raw points into the cache, drops points older than an hour
 * and copies the averages back. Finally each chart is cut down to the top N datasets plus a summed
 * remainder, and every dataset is padded to a shared set of x positions. Result charts and cached
 * charts are matched by list index and datasets by path, so both lists must be built in the same
 * chart order. Window dates, the reload flag, the last polling interval, the hour cache and the
 * policy paths all carry over between calls.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosInterfaceChartQueryTask {

    /**
     * 3,600,000 ms; it sets the start of the hour reload window and the cutoff below which cached
     * raw points are dropped.
     */
    private static final long HOUR_IN_MILLIS = 1000L * 60L * 60L;

    /**
     * A dataset with this name is not counted toward the top N and is always moved to the end of
     * its chart's dataset collection.
     */
    private static final String UNKNOWN_DATASET_NAME = "unknown";
    /**
     * Name of the black dataset that sums the y values of leaf datasets beyond the top N in
     * truncated charts.
     */
    private static final String REMAINING_DATASET_NAME = "rest";

    /**
     * checkDataForChange compares the first COMMON_PATH_SIZE + 1 = 6 entries of a policy dataset
     * path against the stored path.
     */
    private static final int COMMON_PATH_SIZE = 5;

    /**
     * Each instance of this class keeps its own stored path per direction.
     * setPolicyPath replaces them after each hour reload.
     */
    private List<String> inPolicyCommonString = new ArrayList<>();
    private List<String> outPolicyCommonString = new ArrayList<>();

    private static final Logger LOGGER = LogManager.getLogger();

    private String routerSerial;
    private String interfaceName;
    /**
     * Number of datasets other than "unknown" kept in a truncated chart; a chart with topN or
     * fewer datasets keeps all of them.
     */
    private int topN;
    /**
     * Query window; the explicit dates from the longer constructor are honoured only on the first
     * call, later calls overwrite both.
     */
    private Date start;
    private Date end;
    private DeviceSerial deviceSerial;

    /**
     * Set by every public createCharts call; it ends the rolling window and is the base for the
     * one-hour cache cutoff.
     */
    private long endTime;

    /**
     * Stays true until the hour cache has been loaded, and is set back to true when a policy path
     * or the polling interval changes.
     */
    private boolean isFirst = true;

    /**
     * Starts at the same 30000 ms that getPollingIntervalForSerial returns when no settings exist,
     * so a first call at that interval does not count as an interval change.
     */
    private long lastPollingInterval = 30000L;

    /**
     * Cached hour-long charts, index-aligned with the result list that createCharts builds;
     * cleared and refilled on every reload.
     */
    private final List<QosChartDto> hourResults = new ArrayList<>();

    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final SiteResolver siteResolver;
    private final FlowStore snmpStore;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * Gives an explicit first window; the dates are stored after delegation because the other
     * constructor never sets them.
     */
    public QosInterfaceChartQueryTask(SdfConfigManager configManager,
                               HistoricalDeviceInfoService historicalDeviceInfoService,
                               FlowStore snmpStore,
                               SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                               SiteResolver siteResolver,
                               ServerToNodeSettingsService serverToNodeSettingsService,
                               DeviceSerial deviceSerial,
                               String interfaceName,
                               int topN,
                               Date start,
                               Date end) {
        this(configManager, historicalDeviceInfoService, snmpStore, snmpStoreSchemaVersionManager, siteResolver,
                serverToNodeSettingsService, deviceSerial, interfaceName, topN);
        this.start = start;
        this.end = end;
    }

    /**
     * Only five arguments are checked for null; configManager, historicalDeviceInfoService and
     * snmpStore are stored unchecked.
     */
    public QosInterfaceChartQueryTask(SdfConfigManager configManager,
                                      HistoricalDeviceInfoService historicalDeviceInfoService,
                                      FlowStore snmpStore,
                                      SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                      SiteResolver siteResolver,
                                      ServerToNodeSettingsService serverToNodeSettingsService,
                                      DeviceSerial deviceSerial,
                                      String interfaceName,
                                      int topN) {

        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.routerSerial = deviceSerial.getSerialString();
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.topN = topN;
        this.configManager = configManager;
        this.snmpStore = snmpStore;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.siteResolver = siteResolver;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }

    /**
     * endTime is in epoch milliseconds; every call queries the store again and updates the cached
     * state.
     */
    public Collection<QosChartDto> createCharts(long endTime) {
        this.endTime = endTime;
        return createCharts();
    }

    private Collection<QosChartDto> createCharts() {
        List<QosChartDto> results = new ArrayList<>();
        long begin = System.currentTimeMillis();

        // Read on every call so that a changed device polling interval can trigger a reload
        // further down.
        long pollingInterval = getPollingIntervalForSerial(routerSerial);

        //This means we've started a new query with a new window, best to just refresh and set the proper window
        if (isFirst && start != null && end != null) {
            //Nothing
        } else {
            end = new Date(endTime);
            start = new Date(endTime - (32 * pollingInterval));
        }
        // One INPUT request of type ALL returns the interface charts together with both in and out
        // policy data.
        QosHistoricalChartRequest request = new QosHistoricalChartRequest(this.getClass().getName(), deviceSerial,
                interfaceName, InterfaceDirection.INPUT, start, end, QoSHistoricalChartType.ALL, null);

        final AtomicBoolean isCancelled = new AtomicBoolean(false);

        QosInterfaceDataQueryTask qosInterfaceDataQueryTask = new QosInterfaceDataQueryTask(snmpStore,
                historicalDeviceInfoService, snmpStoreSchemaVersionManager, siteResolver,
                serverToNodeSettingsService, request, isCancelled);
        QosHistoricalChartDto queriedData = qosInterfaceDataQueryTask.getData();

        Map<QosChartType, QosChartDto> chartMap = queriedData.getChartMap();
        QosHistoricalPolicyDto inPolicyDto = queriedData.getInPolicyDto();
        QosHistoricalPolicyDto outPolicyDto = queriedData.getOutPolicyDto();

        // A missing policy DTO becomes an empty list, so the change check and path storage treat
        // it as no data.
        Collection<QosChartDto> inPolicyData = inPolicyDto != null ?
                inPolicyDto.getChartMap().values() : Collections.<QosChartDto>emptyList();
        Collection<QosChartDto> outPolicyData = outPolicyDto != null ?
                outPolicyDto.getChartMap().values() : Collections.<QosChartDto>emptyList();

        // Interface charts first, then in policy, then out policy; the hour reload adds them in
        // the same order, which the index matching in the average code relies on.
        results.addAll(chartMap.values());
        results.addAll(inPolicyData);
        results.addAll(outPolicyData);

        // Either direction reporting a new policy path forces the hour cache to be reloaded below.
        boolean resetHour = checkDataForChange(InterfaceDirection.INPUT, inPolicyData);
        if (resetHour) {
            isFirst = true;
        }

        resetHour = checkDataForChange(InterfaceDirection.OUTPUT, outPolicyData);
        if (resetHour) {
            isFirst = true;
        }

        //If polling frequency is changed, reset the hour data, May no longer be valid!
        resetHour = lastPollingInterval != pollingInterval;
        // Stored before the check is used, so the next call compares against this call's interval.
        lastPollingInterval = pollingInterval;
        if (resetHour) {
            isFirst = true;
        }

        // With 30 s polling the window is 16 minutes, so the first call reloads a full hour. If an
        // explicit window is an hour or longer, the hour is reloaded in the same way.
        if (isFirst) {
            // Cleared before reloading so no stale charts remain at the indexes used to match
            // results.
            hourResults.clear();
            // Only start moves back one hour; end stays as it is, either the explicit end or
            // endTime.
            start = new Date(endTime - HOUR_IN_MILLIS);

            request = new QosHistoricalChartRequest(this.getClass().getName(), deviceSerial, interfaceName,
                    InterfaceDirection.INPUT, start, end, QoSHistoricalChartType.ALL, null);

            AtomicBoolean isCancelled2 = new AtomicBoolean(false);
            qosInterfaceDataQueryTask = new QosInterfaceDataQueryTask(snmpStore, historicalDeviceInfoService,
                    snmpStoreSchemaVersionManager, siteResolver, serverToNodeSettingsService, request, isCancelled2);
            queriedData = qosInterfaceDataQueryTask.getData();

            chartMap = queriedData.getChartMap();
            inPolicyDto = queriedData.getInPolicyDto();
            outPolicyDto = queriedData.getOutPolicyDto();

            Collection<QosChartDto> inPolicy = inPolicyDto != null ? inPolicyDto.getChartMap().values() : Collections.<QosChartDto>emptyList();
            Collection<QosChartDto> outPolicy = outPolicyDto != null ? outPolicyDto.getChartMap().values() : Collections.<QosChartDto>emptyList();

            hourResults.addAll(chartMap.values());
            hourResults.addAll(inPolicy);
            hourResults.addAll(outPolicy);
            // Paths from the fresh hour data become the reference for later calls to
            // checkDataForChange.
            setPolicyPath(InterfaceDirection.INPUT, inPolicy);
            setPolicyPath(InterfaceDirection.OUTPUT, outPolicy);
            isFirst = false;
        }

        // Averages are computed before truncation, so datasets that are later folded into "rest"
        // still get their own one-hour average.
        recalculateHourAverages(results, hourResults);

        // Must follow the average step because it sums the oneHourAverage values just set.
        updateTotalAverages(results);

        for (QosChartDto result : results) {
            // The six policy chart types keep all their datasets; other charts are truncated when
            // they hold more than topN datasets.
            boolean truncate = true;
            //Skip a few charts that show policy data
            switch (result.getChartType()) {
                case IN_DROP_POLICY:
                case OUT_DROP_POLICY:
                case IN_POST_POLICY:
                case OUT_POST_POLICY:
                case IN_PRE_POLICY:
                case OUT_PRE_POLICY:
                    truncate = false;
                    break;
            }

            Collection<QosDatasetDto> datasets = result.getDatasets();

            List<QosDatasetDto> filteredSet = new ArrayList<>();
            List<QosDatasetDto> rest = new ArrayList<>();
            float restCurrent = 0f;


            // Size is taken before the collection is changed; it decides both the branch here and
            // the truncation at the end.
            int originalSize = datasets.size();
            QosDatasetDto unknownDto = null;
            Iterator<QosDatasetDto> iterator = datasets.iterator();

            // A small chart is not cut; the loop only finds the "unknown" dataset so that it can
            // be moved to the end.
            if (originalSize <= topN) {
                while (iterator.hasNext()) {
                    final QosDatasetDto next = iterator.next();
                    boolean isUnknown = next.getName().equals(UNKNOWN_DATASET_NAME);

                    if (isUnknown) {
                        unknownDto = next;
                        break;
                    }
                }
            } else {
                // counter counts only datasets other than "unknown", so "unknown" is kept as an
                // extra: with topN 2 and A, unknown, B, C, filteredSet is A, unknown, B and rest
                // is C.
                int counter = 0;
                while (iterator.hasNext()) {
                    final QosDatasetDto next = iterator.next();

                    boolean isUnknown = next.getName().equals(UNKNOWN_DATASET_NAME);
                    if (isUnknown) {
                        unknownDto = next;
                        filteredSet.add(next);
                        continue;
                    }

                    if (counter < topN) {
                        filteredSet.add(next);
                        counter++;
                    } else {
                        // restCurrent adds up the current value of every dataset past the top N,
                        // including non-leaf ones.
                        float cCurrent = next.getCurrent().floatValue();
                        restCurrent += cCurrent;
                    }
                }


                //All remaining items go to the "rest" dataset.
                for (QosDatasetDto existing : datasets) {
                    // Membership uses equals, so every dataset not kept in filteredSet lands in
                    // rest.
                    if (!filteredSet.contains(existing)) {
                        rest.add(existing);
                    }
                }
            }

            // Keyed by x as a Double in a TreeMap, so the rest points come out in ascending x
            // order.
            Map<Double, Float> restPoints = new TreeMap<>();
            //peak = sum, always peak!
            Map<Double, Float> maxPoints = new TreeMap<>();

            // Built for every chart, but attached only when the chart is truncated.
            QosDatasetDto restDto = new QosDatasetDto(REMAINING_DATASET_NAME);
            restDto.setColor(Color.BLACK);
            restDto.setCurrent(restCurrent);

            iterator = datasets.iterator();
            while (iterator.hasNext()) {
                final QosDatasetDto next = iterator.next();
                Collection<DataPointDto> dataPoints = next.getDataPoints();

                // Only leaf datasets feed the peak and rest sums.
                if(!next.isLeaf()){
                    continue;
                }

                boolean isRest = rest.contains(next);

                for (DataPointDto point : dataPoints) {

                    // The cast requires y values to be Float; any other Number type throws
                    // ClassCastException.
                    float y = (Float) point.getY();
                    Double xPos = point.getX().doubleValue();

                    // Sums the y values of all leaves at each x, e.g. leaves with 2 and 3 at x=10
                    // give 5 and leaves with 4 and 0 at x=20 give 4, so the peak is 5.
                    Float maxY = maxPoints.get(xPos);
                    if (maxY == null) {
                        maxY = 0f;
                    }
                    maxY += y;
                    maxPoints.put(xPos, maxY);

                    if (isRest) {
                        //Adds all the rest data together
                        Float restY = restPoints.get(xPos);

                        if (restY == null) {
                            restY = 0f;
                        }

                        restY += y;
                        restPoints.put(xPos, restY);
                    }
                }
            }


            //Get the peak
            float max = 0;
            // max starts at 0, so a chart with no leaf points or only negative sums gets a peak of
            // 0.
            for (Float entry : maxPoints.values()) {
                if (entry > max) {
                    max = entry;
                }
            }
            result.setPeak(max);
            result.setPeakTotal(max);


            for (Map.Entry<Double, Float> entry : restPoints.entrySet()) {
                restDto.addDataPoint(new DataPointDto(entry.getKey(), entry.getValue()));
            }

            // With six datasets, topN 3 and truncation on, the chart becomes the three kept
            // datasets, then "unknown" if present, then "rest"; policy charts keep every dataset
            // and only move "unknown".
            if (originalSize > topN && truncate) {
                datasets.clear();
                datasets.addAll(filteredSet);
                insertUnknownDto(datasets, unknownDto);
                datasets.add(restDto);
            } else {
                insertUnknownDto(datasets, unknownDto);
            }

        }

        // Runs after truncation so the new "rest" dataset and the moved "unknown" dataset are
        // padded as well.
        interpolateResults(results);

        LOGGER.trace("[QosInterfaceChartQueryTask] Refresh Time: {}", () -> (System.currentTimeMillis() - begin));

        return results;
    }

    /**
     * Takes the path of the first dataset of the first policy chart and returns true when the
     * stored path for that direction lacks any of its first six entries; an empty stored path, as
     * before the first reload, therefore returns true. The path must have at least six entries, or
     * subList throws IndexOutOfBoundsException. Empty charts or datasets return false.
     */
    private boolean checkDataForChange(InterfaceDirection direction, Collection<QosChartDto> policyData) {
        if (!policyData.isEmpty()) {
            Collection<QosDatasetDto> next = policyData.iterator().next().getDatasets();
            if (!next.isEmpty()) {
                Iterator<QosDatasetDto> iterator = next.iterator();
                if (iterator.hasNext()) {
                    QosDatasetDto dataset = iterator.next();
                    ArrayList<String> path = new ArrayList<>(dataset.getPath());
                    List<String> dirString = direction == InterfaceDirection.INPUT ? inPolicyCommonString : outPolicyCommonString;
                    //we can have more items than the static common string
                    List<String> subList = path.subList(0, COMMON_PATH_SIZE + 1);
                    if (!dirString.containsAll(subList)) {
                        dirString = path;
                        return true;
                    }

                }
            }
        }

        return false;
    }

    /**
     * Stores a copy of the path of the first dataset of the first policy chart for the given
     * direction; an empty chart list or dataset collection leaves the stored path unchanged.
     */
    private void setPolicyPath(InterfaceDirection direction, Collection<QosChartDto> policyData) {
        if (!policyData.isEmpty()) {
            Collection<QosDatasetDto> next = policyData.iterator().next().getDatasets();
            if (!next.isEmpty()) {
                Iterator<QosDatasetDto> iterator = next.iterator();
                if (iterator.hasNext()) {
                    final QosDatasetDto dataset = iterator.next();
                    final ArrayList<String> path = new ArrayList<>(dataset.getPath());
                    if (path != null) {
                        if (direction == InterfaceDirection.INPUT) {
                            inPolicyCommonString = path;
                        } else {
                            outPolicyCommonString = path;
                        }
                    } else {
                        LOGGER.warn("Path is null for QoS live chart");
                    }
                }
            }
        }
    }

    /**
     * Collects every x value used by any dataset in a chart, including the interface bandwidth
     * dataset, and gives each dataset a zero point at each x it lacks. When the chart's error
     * dataset has points, the added point instead takes the y value of the point just before it in
     * the set's order; if it comes first it stays 0.
     */
    private void interpolateResults(List<QosChartDto> results) {
        for (QosChartDto result : results) {
            List<QosDatasetDto> datasets = new ArrayList<>(result.getDatasets());
            // The interface bandwidth dataset is added to the padding list so it gets the same x
            // positions as the other datasets.
            datasets.add(result.getInterfaceBw());

            // A TreeSet of Number needs all x values to be of one mutually comparable type; mixing
            // Integer and Double throws ClassCastException.
            Set<Number> cachedPoints = new TreeSet<>();
            for (int i = 0; i < datasets.size(); i++) {
                final QosDatasetDto qosDatasetDto = datasets.get(i);
                QosDatasetDto.clone(qosDatasetDto);
                Iterator<DataPointDto> originalPoints = qosDatasetDto.getDataPoints().iterator();
                while (originalPoints.hasNext()) {
                    DataPointDto targetPoint = originalPoints.next();
                    cachedPoints.add(targetPoint.getX());
                }
            }

            for (int i = 0; i < datasets.size(); i++) {
                int counter = 0;
                final QosDatasetDto qosDatasetDto = datasets.get(i);

                Iterator<Number> cachedIterator = cachedPoints.iterator();

                // A TreeSet copy of the existing points, so DataPointDto must be comparable and
                // points that compare equal collapse into one.
                Collection<DataPointDto> finalPoints = new TreeSet<>(qosDatasetDto.getDataPoints());

                while (cachedIterator.hasNext()) {
                    final Number next = cachedIterator.next();
                    Iterator<DataPointDto> originalPoints = qosDatasetDto.getDataPoints().iterator();
                    boolean hasPoint = false;
                    DataPointDto point = null;
                    while (originalPoints.hasNext()) {
                        point = originalPoints.next();
                        // Matching uses Number.equals, so an Integer 10 and a Double 10.0 do not
                        // match and a zero point would be added.
                        if (point.getX() != null && point.getX().equals(next)) {
                            hasPoint = true;
                            break;
                        }
                    }

                    if (!hasPoint) {
                        //Set to 0
                        DataPointDto<Number, Float> dataPointDto = new DataPointDto<>(next, 0f);
                        finalPoints.add(dataPointDto);

                        //When the chart has errors, carry the previous value over the missing point
                        boolean isError = !result.getError().getDataPoints().isEmpty();
                        if (isError) {
                            Iterator<DataPointDto> iterator = finalPoints.iterator();
                            DataPointDto previous = null;
                            while (iterator.hasNext()) {
                                DataPointDto next2 = iterator.next();
                                if (next2.equals(dataPointDto) && previous != null) {
                                    next2.setValue(next, (Float) previous.getY());
                                    break;
                                } else {
                                    previous = next2;
                                }
                            }
                        }
                    }
                }

                // Replaces the dataset's points with the padded set.
                qosDatasetDto.setDataset(finalPoints);
            }
        }
    }

    /**
     * Removing and then adding moves an existing "unknown" dataset to the end; if it was absent,
     * it is appended.
     */
    private void insertUnknownDto(Collection<QosDatasetDto> datasets, QosDatasetDto unknownDto) {
        if (unknownDto != null) {
            //Always add unknown to the end of the list
            datasets.remove(unknownDto);
            datasets.add(unknownDto);
        }
    }

    /**
     * The order matters: new datasets are found and copied into the cache, the cache is trimmed to
     * the last hour, averages are recomputed on the cache, and only then are they copied back into
     * the results.
     */
    private void recalculateHourAverages(List<QosChartDto> results, List<QosChartDto> hourResults) {

        List<Pair<Integer, QosDatasetDto>> tempData = findMissingCachedData(results);

        updateCache(results, tempData, hourResults);

        updateHourAverages(hourResults);

        //Now cached data has oneHourAverage set, which is then translated to the new graph data set
        setHourAverages(results);
    }

    /**
     * Averages each cached dataset's raw point values, skipping null points and null values;
     * values 2, 4 and null give 3, and a dataset with no usable values gets 0.
     */
    private void updateHourAverages(List<QosChartDto> hourResults) {

        // Recalculate the hour average per Data Set
        for (QosChartDto hourResult : hourResults) {

            Collection<QosDatasetDto> datasets = hourResult.getDatasets();

            Iterator<QosDatasetDto> iterator = datasets.iterator();

            while (iterator.hasNext()) {
                final QosDatasetDto next = iterator.next();
                Iterator<DataValue<?>> dataPoints = next.getRawPoints().iterator();
                Aggregator<Float, Float> agg = new AverageAggregator(Float.class);
                Aggregate<Float, Float> createAggregate = agg.createAggregate();
                while (dataPoints.hasNext()) {
                    DataValue<?> dataPoint = dataPoints.next();
                    if (dataPoint != null) {
                        if (dataPoint.getValue() != null) {
                            createAggregate.addElement(dataPoint.getValue().floatValue());
                        }
                    }
                }
                Float aggregate = createAggregate.getAggregate();
                if (aggregate == null) {
                    aggregate = 0f;
                }
                next.setOneHourAverage(aggregate);
            }
        }
    }

    /**
     * Appends each new dataset to the cached chart at its index. Then, for each index both lists
     * share, it merges each cached dataset's raw points with those of the result dataset that has
     * the same path and keeps only points from the last hour.
     */
    private void updateCache(List<QosChartDto> results, List<Pair<Integer, QosDatasetDto>> tempData, List<QosChartDto> hourResults) {
        //Simply add the new data set to the cache data
        for (Pair<Integer, QosDatasetDto> data : tempData) {
            hourResults.get(data.getFirst()).addDataSet(data.getSecond());
        }

        //Clean up the end time so we don't have an hour-plus data set moving window
        for (int i = 0; i < Math.min(hourResults.size(), results.size()); i++) {
            Collection<QosDatasetDto> datasets = hourResults.get(i).getDatasets();
            Collection<QosDatasetDto> newData = results.get(i).getDatasets();
            for (QosDatasetDto dataset : datasets) {
                List<DataValue<?>> remove = new ArrayList<>();
                // The HashSet removes points found in both the cache and the new data, as judged
                // by DataValue equals, so overlapping windows are not counted twice.
                Set<DataValue<?>> dataPoints = new HashSet<>(dataset.getRawPoints());
                QosDatasetDto matchingDataset = findMatchingDataset(newData, dataset.getPath());
                if (matchingDataset != null) {
                    dataPoints.addAll(matchingDataset.getRawPoints());
                }

                Iterator<DataValue<?>> iterator = dataPoints.iterator();
                while (iterator.hasNext()) {
                    DataValue<?> next = iterator.next();
                    if (next != null) {
                        // With endTime 7,200,000 the cutoff is 3,600,000, so a point at 3,590,000
                        // is dropped and one at 3,600,000 is kept; null entries stay in the set.
                        if (next.getTime() < (endTime - HOUR_IN_MILLIS)) {
                            remove.add(next);
                        }
                    }
                }

                for (DataValue<?> dto : remove) {
                    dataPoints.remove(dto);
                }

                dataset.setRawPoints(new ArrayList<>(dataPoints));
            }
        }
    }

    /**
     * Returns the first dataset whose path equals the given path, or null when none does.
     */
    private QosDatasetDto findMatchingDataset(Collection<QosDatasetDto> newData, Collection<String> path) {
        for (QosDatasetDto dto : newData) {
            if (dto.getPath().equals(path)) {
                return dto;
            }
        }
        return null;
    }

    /**
     * Sums oneHourAverage over leaf datasets only into each chart's oneHourTotal; every leaf must
     * have a non-null average or floatValue throws.
     */
    private void updateTotalAverages(List<QosChartDto> results) {
        //Update the total average
        for (QosChartDto result : results) {
            float oneHourTotal = 0;
            Iterator<QosDatasetDto> iterator = result.getDatasets().iterator();
            while (iterator.hasNext()) {
                QosDatasetDto data = iterator.next();
                if (data.isLeaf()) {
                    oneHourTotal += data.getOneHourAverage().floatValue();
                }
            }
            result.setOneHourTotal(oneHourTotal);
        }
    }

    /**
     * Pairs each result dataset that has no cached dataset with the same path and leaf flag with
     * the index of its chart, and copies the cached average onto datasets that do match. Nothing
     * is returned when the two lists differ in size.
     */
    private List<Pair<Integer, QosDatasetDto>> findMissingCachedData(List<QosChartDto> results) {
        List<Pair<Integer, QosDatasetDto>> tempData = new ArrayList<>();

        if (results.size() == hourResults.size()) {
            for (int i = 0; i < results.size(); i++) {
                Collection<QosDatasetDto> datasets = results.get(i).getDatasets();

                Iterator<QosDatasetDto> iterator = datasets.iterator();
                boolean found;
                while (iterator.hasNext()) {
                    found = false;
                    QosDatasetDto data = iterator.next();

                    Collection<QosDatasetDto> hourDataSets = hourResults.get(i).getDatasets();

                    Iterator<QosDatasetDto> hourIterator = hourDataSets.iterator();
                    while (hourIterator.hasNext()) {
                        QosDatasetDto hourData = hourIterator.next();
                        // Both the path and the leaf flag must agree, so a leaf and a non-leaf
                        // dataset with the same path are treated as different entries.
                        if (hourData.getPath().equals(data.getPath()) && hourData.isLeaf() == data.isLeaf()) {
                            //Found data, no need to set the new set in cache but still set the average
                            data.setOneHourAverage(hourData.getOneHourAverage());
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        //Did not find data, add to the cache
                        tempData.add(new ImmutablePair<>(i, data));
                        LOGGER.info("[QosInterfaceChartQueryTask] Adding: " + data.getPath());
                    }
                }
            }
        } else {
            LOGGER.warn("[QosInterfaceChartQueryTask][findMissingCachedData] Not enough data sets. " + results.size() + " vs. " + hourResults.size());
        }
        return tempData;
    }

    /**
     * Copies the freshly recomputed cached averages onto result datasets by path alone; if several
     * cached datasets share a path, the last one wins. Lists of different sizes are only logged.
     */
    private void setHourAverages(List<QosChartDto> results) {
        if (results.size() == hourResults.size()) {
            for (int i = 0; i < results.size(); i++) {
                Collection<QosDatasetDto> datasets = results.get(i).getDatasets();

                Iterator<QosDatasetDto> iterator = datasets.iterator();
                while (iterator.hasNext()) {
                    QosDatasetDto data = iterator.next();

                    Collection<QosDatasetDto> hourDataSets = hourResults.get(i).getDatasets();

                    Iterator<QosDatasetDto> hourIterator = hourDataSets.iterator();
                    while (hourIterator.hasNext()) {
                        QosDatasetDto hourData = hourIterator.next();
                        if (hourData.getPath().equals(data.getPath())) {
                            //Found data, Set the average
                            data.setOneHourAverage(hourData.getOneHourAverage());
                        }
                    }
                }
            }
        } else {
            LOGGER.warn("[QosInterfaceChartQueryTask][setHourAverages] Not enough data sets. " + results.size() + " vs. " + hourResults.size());
        }
    }


    /**
     * Returns the device's configured poll interval, or 30000 ms when the config manager has no
     * settings for the serial.
     */
    private long getPollingIntervalForSerial(String serial) {
        DeviceSettings deviceSettings = configManager.getDeviceSettings(new DeviceSerial(serial));
        if (deviceSettings == null) {
            return 30000L;
        }
        return deviceSettings.getPollInterval();
    }
}

/*
 * Builds the initial flow data for one device interface, direction and aggregation type. It fills
 * a local cache keyed by end time from remote queries and publishes the cache contents to model
 * subscribers. The constructor resolves the interface state and cache key, and creates the cache
 * if it is absent. execute then either seeds an empty or invalid cache with two consecutive
 * datasets, or replays the cache and appends the latest dataset. When polling resumes after a gap,
 * zero-valued placeholder entries bracket the missing period. Every remote query rewrites the
 * shared request's query time and top-N keys, and the interface state is released after the
 * finished event.
 */
package com.melritix.lanet.client.core.netflow.command.inter;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceCacheEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheValue;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceCacheModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceInitialCachedValue;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.commons.util.pubsub.Command;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;
import com.melritix.lanet.remote.netflow.result.inter.NFInterfaceInitialGrabResult;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfaceInitialQueryCommand extends NFInterfaceCommand<NFInterfaceGrabRequest> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final NFCacheTypeKey cacheTypeKey;
    /**
     * Not final because execute fetches it again from the model after the clear-all-caches
     * command, so later writes go to the cache the model holds for this key at that point.
     */
    private NFInterfaceCacheModel cacheModel;
    private final DeviceSerial serial;
    private final String interfaceName;
    private final NFFlowInterface direction;
    private final AggregatorBitRateAggregationType aggregateType;
    /**
     * Read from the model at construction. It places the first query one interval before the
     * current query time and shifts the right gap marker; execute reads its own interval from
     * device settings for the validity check.
     */
    private final long pollInterval;
    private final NFModel model;
    private final NFInterfaceGrabRequest request;
    private final NFInterfaceState interfaceState;

    public NFInterfaceInitialQueryCommand(NFInterfaceController controller,
                                          NFModel model,
                                          NFInterfaceGrabRequest request,
                                          NFService nfService,
                                          NFServiceAsync nfServiceAsync) {
        super(controller, model, request, nfService, nfServiceAsync);
        this.model = model;
        this.request = request;
        this.serial = controller.getDeviceSerial();
        this.interfaceName = this.request.getInterfaceName();
        this.interfaceState = this.model.getInterfaceState(serial, interfaceName);

        // The aggregation type comes from the interface state rather than the request, and is
        // written back into the request below so the remote query and the published events agree
        // with the cache key.
        this.aggregateType = interfaceState.getCurrentAggregationType();
        this.direction = this.request.getFilterDirection();
        this.cacheTypeKey = this.model.createInterfaceCacheTypeKey(serial, interfaceName, direction, aggregateType);

        this.pollInterval = model.getPollInterval(serial);
        // The cache is created only when missing, so an existing cache for the same key keeps its
        // entries across runs; its expiration is derived from the poll interval.
        if(!model.hasCache(cacheTypeKey)) {
            long expirationTime = NFUtils.getExpirationTime(pollInterval);
            this.model.createCache(cacheTypeKey, expirationTime);
        }
        this.cacheModel = this.model.getInterfaceCacheModel(cacheTypeKey);

        this.request.setAggregateType(aggregateType);
        // Fixed at 50 here, and executeInterfaceQuery sets it again before every query.
        this.request.setTopNCount(50);
    }

    @Override
    public CommandResult execute() {

        // While polling, this cache's expired entries are pruned and the request's own query time
        // is kept; while paused, the query is anchored to the pause time so the data ends where
        // the view stopped.
        if (isPolling()) {
            clearExpiredData();
        } else {
            request.setQueryTime(interfaceState.getPauseTime());
        }

        SdfConfigManager configManager = model.getClientServices().getSdfConfigManager();
        DeviceSettings settings = configManager.getDeviceSettings(getController().getDeviceSerial());
        // This local shadows the field and is used only for the validity check below.
        long pollInterval = settings.getPollInterval();
        
        // Three paths: a valid empty cache is seeded, a valid filled cache is replayed and
        // extended, and an invalid cache is cleared, fetched again and reseeded.
        if (cacheModel.isDataValid(pollInterval, NetFlowSource.COLLECTOR)) {
            if (cacheModel.isEmpty()) {
                storeFirstTwoLatestDatasets();
                fireCachedData();

            } else {
                fireCachedData();
                buildDataGapAndFireLatestData();
            }
        } else {
            clearCaches(request);
            cacheModel = model.getInterfaceCacheModel(cacheTypeKey);
            storeFirstTwoLatestDatasets();
            fireCachedData();
        }

        // Runs on every path, including when a remote query returned null and nothing was stored.
        fireCommandFinished();
        model.releaseInterfaceState();
        return null;
    }

    private void clearCaches(NFInterfaceGrabRequest request) {
        Command<?> command = new NFInterfaceClearAllCachesCommand(getController(), model, request);
        command.execute();
    }

    private void storeFirstTwoLatestDatasets() {
        long currentPollTime = request.getQueryTime();
        // With a query time of 180000 and an interval of 60000, the query is sent for 120000, and
        // the result carries two consecutive datasets.
        long firstPollTime = currentPollTime - pollInterval;
        NFInterfaceInitialGrabResult result = executeInterfaceQuery(firstPollTime);

        if (result == null) {
            return;
        }
        // For missing data, a placeholder is stored 1 before the first dataset's times, with every
        // bean zeroed, so the series starts from zero.
        if (result.isMissingData()) {
            NFInterfaceTaskReturn firstTaskReturn = result.getFirstTaskReturn();

            NFInterfaceTaskReturn placeHolderReturn = createRightGapData(firstTaskReturn, 1);
            List<NFInterfaceBean> zeroedBeans = createZeroedBeans(result.getFirstBeans());
            updateCacheWithPlaceholderData(placeHolderReturn, zeroedBeans);
        }

        // Keys from both datasets are merged into the interface state's top-N list, which later
        // queries use to pick keys.
        List<String> topNKeys = new ArrayList<>();

        NFInterfaceTaskReturn firstTaskReturn = result.getFirstTaskReturn();
        List<NFInterfaceBean> firstBeans = result.getFirstBeans();
        updateCache(firstTaskReturn, firstBeans);
        topNKeys.addAll(cacheModel.createKeys(firstBeans));

        NFInterfaceTaskReturn secondTaskReturn = result.getSecondTaskReturn();
        List<NFInterfaceBean> secondBeans = result.getSecondBeans();
        updateCache(secondTaskReturn, secondBeans);
        topNKeys.addAll(cacheModel.createKeys(secondBeans));

        addTopNKeys(topNKeys);
    }

    private void clearExpiredData() {
        // Covers only this command's key; other cache types keep their expired values for their
        // own commands. The returned values are not used.
        if (model.hasCache(cacheTypeKey)) {
            model.getExpiredValues(cacheTypeKey);
        }
    }


    private void fireCachedData() {
        List<NFInterfaceInitialCachedValue> values = getCachedData();
        NFInterfaceCacheEvent event = new NFInterfaceCacheEvent(this,
                values,
                serial,
                request.getInterfaceName(),
                request.getFilterDirection(),
                request.getAggregateType());
        getController().updateModelSubscribers(event);
    }

    private void buildDataGapAndFireLatestData() {
        // Only the second dataset of the result is used here, as the latest data point.
        NFInterfaceInitialGrabResult result = executeInterfaceQuery(request.getQueryTime());
        if (result == null) {
            return;
        }
        NFInterfaceTaskReturn latestReturn = result.getSecondTaskReturn();
        // A fresh list holding the entries present before any gap is written, so appending to it
        // does not touch the cache itself.
        List<NFInterfaceInitialCachedValue> cachedValues = getCachedData();

        if (isPolling() && hasDataGap(latestReturn)) {
            List<NFInterfaceBean> zeroedBeans = createZeroedBeansFromCache();
            // Captured before the placeholders are written, so it is still the last real entry
            // from before the gap.
            NFInterfaceCacheValue lastCacheValue = cacheModel.getLatestValue();

            ImmutablePair<NFInterfaceTaskReturn, NFInterfaceTaskReturn> gap = createDataGap(latestReturn);
            updateCacheWithPlaceholderData(gap.getFirst(), zeroedBeans);

            NFInterfaceInitialCachedValue startGap = new NFInterfaceInitialCachedValue(gap.getFirst(), zeroedBeans, true);
            cachedValues.add(startGap);
            updateCacheWithPlaceholderData(gap.getSecond(), zeroedBeans);

            NFInterfaceInitialCachedValue endGap = new NFInterfaceInitialCachedValue(gap.getSecond(), zeroedBeans, true);
            cachedValues.add(endGap);

            List<NFInterfaceBean> latestBeans = result.getSecondBeans();
            // An empty latest dataset is shown with the previous entry's beans and is not stored
            // in the cache.
            if (latestBeans.isEmpty()) {
                NFInterfaceInitialCachedValue latestValue = new NFInterfaceInitialCachedValue(latestReturn,
                        lastCacheValue.getBeans(), false);
                cachedValues.add(latestValue);
            } else {
                addTopNKeys(cacheModel.createKeys(latestBeans));
                NFInterfaceInitialCachedValue latestValue = new NFInterfaceInitialCachedValue(latestReturn, latestBeans,
                        false);
                cachedValues.add(latestValue);

                updateCache(latestReturn, latestBeans);
            }
        }

        // The event carries the earlier cache snapshot plus any gap and latest values; without a
        // gap, it repeats only the snapshot.
        NFInterfaceCacheEvent event = new NFInterfaceCacheEvent(this,
                cachedValues,
                serial,
                request.getInterfaceName(),
                request.getFilterDirection(),
                request.getAggregateType());
        getController().updateModelSubscribers(event);
    }

    private boolean hasDataGap(NFInterfaceTaskReturn latestReturn) {
        List<NFInterfaceBean> zeroedBeans = createZeroedBeansFromCache();
        ImmutablePair<NFInterfaceTaskReturn, NFInterfaceTaskReturn> gap = createDataGap(latestReturn);
        long gapLeftTime = gap.getFirst().getEndTime();
        long gapRightTime = gap.getSecond().getEndTime();
        long latestTime = latestReturn.getEndTime();

        // Example: last cached end 60000, latest end 180000, interval 60000 gives left 61000 and
        // right 120000, both below 180000, so there is a gap. With latest end 60500, left 61000 is
        // not below it, so there is no gap. The right check holds whenever the interval is
        // positive, and an empty cache never counts as a gap.
        if (zeroedBeans.size() > 0 && (gapLeftTime < latestTime) && (gapRightTime < latestTime)) {
            return true;
        }
        return false;
    }

    private ImmutablePair<NFInterfaceTaskReturn, NFInterfaceTaskReturn> createDataGap(NFInterfaceTaskReturn latestReturn) {
        NFInterfaceCacheValue lastCacheValue = cacheModel.getLatestValue();
        // The left marker sits 1000 after the last cached entry and the right marker one poll
        // interval before the latest result; only their times move, and the aggregated data and
        // totals are copied.
        NFInterfaceTaskReturn left = createLeftGapData(lastCacheValue.getTaskReturn(), 1000);
        NFInterfaceTaskReturn right = createRightGapData(latestReturn, pollInterval);
        return new ImmutablePair<>(left, right);
    }

    private void updateCacheWithPlaceholderData(NFInterfaceTaskReturn taskReturn, List<NFInterfaceBean> beans) {
        // Marked as a placeholder so getCachedData can flag these entries as gap values.
        NFInterfaceCacheKey key = new NFInterfaceCacheKey(taskReturn.getEndTime(), true);
        NFInterfaceCacheValue value = new NFInterfaceCacheValue(taskReturn, beans);
        cacheModel.update(key, value);
    }

    private NFInterfaceInitialGrabResult executeInterfaceQuery(long queryTime) {
        request.setTopNCount(50);
        // Only the state's unmarked top-N keys are requested. Setting the query time here
        // overwrites the request's value, which later reads of getQueryTime see.
        request.setTopNKeys(interfaceState.getUnmarkedTopN(aggregateType, direction));
        request.setQueryTime(queryTime);
        // Callers treat null as no result; a result of any other type fails this cast with a
        // ClassCastException.
        return (NFInterfaceInitialGrabResult) getRemote(request);
    }

    private List<NFInterfaceInitialCachedValue> getCachedData() {
        List<NFInterfaceInitialCachedValue> values = new ArrayList<>();
        // The order follows the cache's key order, and each value keeps its key's placeholder
        // flag.
        for (NFInterfaceCacheKey key : cacheModel.getKeys()) {
            NFInterfaceCacheValue value = cacheModel.get(key);
            NFInterfaceInitialCachedValue cachedValue = new NFInterfaceInitialCachedValue(value.getTaskReturn(),
                    value.getBeans(), key.isPlaceholder());
            values.add(cachedValue);
        }
        return values;
    }

    private List<NFInterfaceBean> createZeroedBeansFromCache() {
        List<NFInterfaceBean> zeroedBeans = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        // Keys are merged across all entries in order of first appearance: entries with keys A, B
        // and B, C yield zeroed A, B, C.
        for (NFInterfaceInitialCachedValue value : getCachedData()) {
            for (NFInterfaceBean bean : createZeroedBeans(value.getBeans())) {
                if (!keys.contains(bean.getKey())) {
                    zeroedBeans.add(bean);
                    keys.add(bean.getKey());
                }
            }
        }
        return zeroedBeans;
    }

    private List<NFInterfaceBean> createZeroedBeans(List<NFInterfaceBean> beans) {
        List<NFInterfaceBean> zeroedBeans = new ArrayList<>();
        for (NFInterfaceBean bean : beans) {
            // Keeps the key and sets both long counters and the float value to zero.
            NFInterfaceBean zeroedBean = new NFInterfaceBean(bean.getKey(), 0L, 0L, 0.0F);
            zeroedBeans.add(zeroedBean);
        }
        return zeroedBeans;
    }

    private NFInterfaceTaskReturn createLeftGapData(NFInterfaceTaskReturn originalReturn, int increment) {
        // Moves all three timestamps forward by the same amount, so the window's length is kept.
        long queryTime = originalReturn.getQueryTimestamp() + increment;
        long startTime = originalReturn.getStartTime() + increment;
        long endTime = originalReturn.getEndTime() + increment;

        return new NFInterfaceTaskReturn(queryTime, startTime, endTime,
                originalReturn.getAggregationType(), originalReturn.getAggregatedData(),
                originalReturn.getTotalDataAvailable(), originalReturn.getInterfaceInfoMap());
    }

    private NFInterfaceTaskReturn createRightGapData(NFInterfaceTaskReturn originalReturn, long increment) {
        long queryTime = originalReturn.getQueryTimestamp() - increment;
        long startTime = originalReturn.getStartTime() - increment;
        long endTime = originalReturn.getEndTime() - increment;

        return new NFInterfaceTaskReturn(queryTime, startTime, endTime,
                originalReturn.getAggregationType(), originalReturn.getAggregatedData(),
                originalReturn.getTotalDataAvailable(), originalReturn.getInterfaceInfoMap());
    }

    private void addTopNKeys(List<String> topNKeys) {
        List<String> oldTopN = interfaceState.getTopNKeys(aggregateType, direction);
        interfaceState.addTopNKeys(aggregateType, direction, topNKeys);
        List<String> newTopN = interfaceState.getTopNKeys(aggregateType, direction);
        // The supplier defers building the message until debug logging is enabled.
        LOGGER.debug(() -> "Storing first datasets(" + aggregateType + "/" + direction + " oldTopNSize: (" +
                oldTopN.size() + ") new topN Keys: (" + newTopN.size() + ") " +newTopN);
    }

    private boolean isPolling() {
        if (interfaceState.isPollingPaused()) {
            return false;
        }
        return true;
    }

    /**
     * Add a new entry to the cache model for new result data.
     */
    public void updateCache(NFInterfaceTaskReturn taskReturn, List<NFInterfaceBean> beans) {
        // Unlike updateCacheWithPlaceholderData, the key is built without the placeholder flag, so
        // getCachedData reports the entry as real data.
        NFInterfaceCacheKey key = new NFInterfaceCacheKey(taskReturn.getEndTime());
        NFInterfaceCacheValue value = new NFInterfaceCacheValue(taskReturn, beans);
        cacheModel.update(key, value);
    }

}
